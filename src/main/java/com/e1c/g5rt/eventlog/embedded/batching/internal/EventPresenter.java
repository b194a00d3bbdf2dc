package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.g5rt.eventlog.clientapi.IEvent;

import java.util.Map;

/**
 * Класс для вывода события в строку.
 *
 */
final class EventPresenter
{
    /**
     * Builds "{key: value, ...}" from the event properties in map iteration order.
     */
    public static String buildStringFromEvent(IEvent event)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{"); //$NON-NLS-1$
        for (Map.Entry<String, Object> entry : event.getProperties().entrySet())
            sb.append(String.format("%s: %s, ", entry.getKey(), entry.getValue())); //$NON-NLS-1$
        // remove the trailing comma, if there are properties
        if (!event.getProperties().isEmpty())
            sb.replace(sb.length() - 2, sb.length() - 1, ""); //$NON-NLS-1$
        sb.append("}"); //$NON-NLS-1$
        return sb.toString();
    }

    private EventPresenter()
    {
    }
}
