/*
 * Pairs events waiting for storage with the temp files holding them, so both are released together
 * once stored. Only the first confirm() clears the events, confirms every file and returns how
 * many were cleared; later calls return -1.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.g5rt.eventlog.clientapi.IEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Коллекция событий журнала регистрации, которые хранятся в памяти и находятся в состоянии ожидания до момента сохранения.
 */
public final class ApplicationEventBatch {
    private final LinkedBlockingQueue<IEvent> events;
    private final Collection<FileWithEventsToSave> files;
    private boolean isConfirmed;

    public ApplicationEventBatch(LinkedBlockingQueue<IEvent> events, LinkedBlockingQueue<FileWithEventsToSave> files) {
        this.events = events;
        // The view cannot be modified through this class but is backed by the caller's queue.
        this.files = Collections.unmodifiableCollection(files);
    }

    public LinkedBlockingQueue<IEvent> getEvents() {
        return this.events;
    }

    public int confirm() {
        if (!this.isConfirmed) {
            this.isConfirmed = true;
            int size = this.events.size();
            this.events.clear();
            for (FileWithEventsToSave file : files) {
                file.confirm();
            }
            return size;
        }
        return -1;
    }

    public Collection<FileWithEventsToSave> getFiles() {
        return files;
    }
}
