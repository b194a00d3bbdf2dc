/*
 * Holds one batch of events queued for a temp file, along with that file's generated name and,
 * once set, its path. confirm() marks the batch as sent and deletes its file if a path was set.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.eventlog.clientapi.IEvent;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Файл для сохранения в него событий. Хранит массив событий и путь к ним.
 *
 */
public final class FileWithEventsToSave
{
    private static final int MAX_FILES_COUNT = 100000;
    private static final AtomicLong instanceCounter = new AtomicLong();

    private final String name;
    private final AtomicReference<Path> path = new AtomicReference<>(null);
    private final LinkedBlockingQueue<IEvent> events;
    private final int index;
    private volatile boolean isSend;
    static final String EXTENSION = ".json"; //$NON-NLS-1$

    public FileWithEventsToSave(String name, LinkedBlockingQueue<IEvent> events)
    {
        this.name = name;
        this.events = events;
        // Instance numbers wrap at MAX_FILES_COUNT: the instance with counter value 100000 gets
        // index 0 again, so names repeat after 100000 instances.
        this.index = (int)(instanceCounter.getAndIncrement() % MAX_FILES_COUNT);
    }

    public String getName()
    {
        return name;
    }

    public Iterable<IEvent> getEvents()
    {
        return new Iterable<IEvent>()
        {
            @Override
            @Nonnull
            public Iterator<IEvent> iterator()
            {
                return events.iterator();
            }
        };
    }

    public int count()
    {
        return events.size();
    }

    public String getFileName()
    {
        // Zero-padded to seven digits, e.g. index 42 gives 0000042.json; the name has no hyphen,
        // which is how FileToStoreTransferTask picks out such files.
        return String.format("%07d%s", index, EXTENSION); //$NON-NLS-1$
    }

    public synchronized void confirm()
    {
        isSend = true;
        if (path.get() != null)
            FileWithEventsToRestore.delete(path.get());
    }

    public boolean isSend()
    {
        return isSend;
    }

    public void clear()
    {
        events.clear();
    }

    public Path getPath()
    {
        return path.get();
    }

    public void setPath(Path value)
    {
        // The path can be set only once; a second call throws IllegalStateException.
        if (!path.compareAndSet(null, value))
            throw new IllegalStateException();
    }
}
