// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * Unique identifier of an event; its text form is the Base64 of its 16 bytes.
 */
public final class EventId {
    private final UUID value;

    private EventId(UUID value) {
        this.value = value;
    }

    public static EventId newId() {
        return new EventId(UUID.randomUUID());
    }

    public static EventId deserializeFromBase64String(String text) {
        ByteBuffer bytes = ByteBuffer.wrap(Base64.getDecoder().decode(text));
        return new EventId(new UUID(bytes.getLong(), bytes.getLong()));
    }

    public String serializeToBase64String() {
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16)
            .putLong(value.getMostSignificantBits()).putLong(value.getLeastSignificantBits()).array());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EventId && value.equals(((EventId) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return serializeToBase64String();
    }
}
