package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.embedded.batching.BatchingRepositoryConfig;

import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Внутренний класс для регистрации сообщения журнала регистрации в памяти.
 * Он включает сбор сообщений журнала для их сохранения в файле или в самом журнале регистрации.
 */
public final class ApplicationEventCollector implements IEventsCollector {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchingLogger.LOGGER_NAME);

    //если очередь для store превышает капасити в N раз, то события сбрасываются в store
    public static final int N_CAPACITIES_IN_MEMORY = 4;

    /**
     * These are sentinels compared by identity. The grab methods return them when there is nothing
     * to take, and callers skip them with != rather than equals.
     */
    static final FileWithEventsToSave EMPTY_FILE = new FileWithEventsToSave("<error>", new LinkedBlockingQueue<>());
    static final ApplicationEventBatch EMPTY_BATCH = new ApplicationEventBatch(new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>());

    private final String appName;
    private final int capacity;

    private final Consumer<FileWithEventsToSave> flushToFile;
    private final Consumer<ApplicationEventBatch> flushToStore;

    /**
     * Roles are reversed from the usual ones. push and returnBatch take the read lock, so many
     * threads can add at once. Grabbing takes the write lock, so no add lands in a queue while it
     * is being swapped out.
     */
    private final ReentrantReadWriteLock lock;
    private final int directImportanceValue;

    /**
     * These are volatile because the queues are replaced under the write lock, while size checks
     * read them with no lock.
     */
    private volatile LinkedBlockingQueue<IEvent> queueForFile;
    private volatile LinkedBlockingQueue<IEvent> queueForStorage;
    private volatile LinkedBlockingQueue<FileWithEventsToSave> files;

    private volatile boolean isEnabled;

    public ApplicationEventCollector(BatchingRepositoryConfig config, Consumer<FileWithEventsToSave> flushToFile, Consumer<ApplicationEventBatch> flushToStore) {
        this.files = new LinkedBlockingQueue<>();
        this.isEnabled = true;
        this.lock = new ReentrantReadWriteLock();

        this.appName = config.getName();
        this.capacity = config.getMaxUnsavedCount();
        this.flushToFile = flushToFile;
        this.flushToStore = flushToStore;

        this.queueForFile = new LinkedBlockingQueue<>();
        this.queueForStorage = new LinkedBlockingQueue<>();

        this.directImportanceValue = getValueOf(config.getDirectImportance());
    }

    /***
     * Добавляет событие в очередь для файла и очередь для store
     * А также проверяет наполненность коллекций. В случае превышения лимита - требует слитие в файл.
     * А также если очередь для store превысила лимит = {@link ApplicationEventCollector#N_CAPACITIES_IN_MEMORY},
     * то вытянуть если возможно события и просит слить в store.
     *
     * @param event событие
     */
    public void push(IEvent event) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("action=PUSH,event={}", EventPresenter.buildStringFromEvent(event));
        }
        lock.readLock().lock();
        try {
            queueForStorage.add(event);
            queueForFile.add(event);
        } finally {
            lock.readLock().unlock();
        }

        // A lower number means more important. For example, a CRITICAL event (1) with MAJOR
        // configured (2) sends everything to the store at once.
        if (getValueOf(event.importance()) <= this.directImportanceValue) {
            ApplicationEventBatch batch = grabEventsForStorage();
            if (batch != EMPTY_BATCH) {
                // Files with no path yet go to flushToFile first, and then the whole batch goes to
                // flushToStore.
                batch.getFiles().stream()
                    .filter(f -> f != EMPTY_FILE && f.getPath() == null)
                    .forEach(f -> this.flushToFile.accept(f));
                flushToStore.accept(batch);
            }
        } else {
            flushIfNeed();
        }
    }

    private void flushIfNeed() {
        // проверка на очередь в файл
        if (queueForFile.size() > this.capacity) {
            FileWithEventsToSave file = null;
            lock.writeLock().lock();
            try {
                if (queueForFile.size() > this.capacity) {
                    // The write lock is reentrant, so grabEventsForFile can take it again here.
                    file = grabEventsForFile();
                }
            } finally {
                lock.writeLock().unlock();
            }

            // Flushing happens after unlocking, so writing the file never blocks pushes.
            if (file != null && file != EMPTY_FILE) {
                flushToFile.accept(file);
            }
        }

        // проверка на очередь для store
        if (queueForStorage.size() > this.capacity * N_CAPACITIES_IN_MEMORY) {
            ApplicationEventBatch batch = null;
            lock.writeLock().lock();
            try {
                if (queueForStorage.size() > this.capacity * N_CAPACITIES_IN_MEMORY) {
                    batch = grabEventsForStorage();
                }
            } finally {
                lock.writeLock().unlock();
            }

            if (batch != null && batch != EMPTY_BATCH) {
                batch.getFiles().stream()
                    .filter(f -> f != EMPTY_FILE && f.getPath() == null)
                    .forEach(f -> this.flushToFile.accept(f));
                flushToStore.accept(batch);
            }
        }
    }

    /**
     * Предоставляет объект для сохранения событий в хранилище.
     * Задействовано полное завладение всем параметрами коллектора (очереди на запись в базу, историю файлов).
     * В добавок под монитор владения лока на запись.
     *
     * @return коллекция. Если события кончились, то {@link ApplicationEventCollector#EMPTY_BATCH}.
     */
    @Override
    public ApplicationEventBatch grabEventsForStorage() {
        lock.writeLock().lock();
        try {
            // Pending files count as work even with no queued events, so earlier files still reach
            // the store.
            if (queueForStorage.isEmpty() && files.isEmpty()) {
                return EMPTY_BATCH;
            }

            // Events still waiting for a file are first packed into a file, so the batch carries
            // every pending file.
            grabEventsForFile();
            // The batch takes ownership of the current queues, and fresh queues replace them, so
            // later pushes never touch the batch.
            var result = new ApplicationEventBatch(queueForStorage, files);
            queueForStorage = new LinkedBlockingQueue<>();
            files = new LinkedBlockingQueue<>();

            return result;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Возврат не сохраненного напрямую события в хранилище коллектором обратно в очереди для дальнейшего использования.
     * В случае файла: если он не отправлен то возвращает в файлы.
     *
     * @param batch возвращаемые объекты.
     */
    @Override
    public void returnBatch(ApplicationEventBatch batch) {
        // The read lock is enough because this only adds to the current queues, as push does.
        // Events return to the store queue only, not to the file queue. Files whose isSend() is
        // true are dropped.
        lock.readLock().lock();
        try {
            queueForStorage.addAll(batch.getEvents());
            batch.getFiles().stream().filter(f -> !f.isSend()).forEach(f -> files.add(f));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Предоставляет файл для сохранения событий в файл.
     * Задействован лок записи.
     *
     * @return файл.
     */
    @Override
    public FileWithEventsToSave grabEventsForFile() {
        // An empty queue yields EMPTY_FILE without locking and without adding anything to files.
        if (queueForFile.isEmpty()) {
            return EMPTY_FILE;
        }

        lock.writeLock().lock();
        try {
            // The new file owns the current queue and is also recorded in files, so the next
            // storage batch includes it.
            var result = new FileWithEventsToSave(appName, queueForFile);
            files.add(result);
            queueForFile = new LinkedBlockingQueue<>();
            return result;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * This counts only events waiting for a file, not those waiting for the store.
     */
    int getUnsavedCount() {
        return queueForFile.size();
    }

    /**
     * Выключает возможность коллектора регистрировать события
     */
    @Override
    public void disable() {
        this.isEnabled = false;
    }

    int getCapacity() {
        return capacity;
    }

    /**
     * Null is treated as GENERAL (3). Any constant not listed below throws NoSuchElementException.
     */
    private static int getValueOf(@Nullable EventImportance importance) {
        if (importance == null) {
            return 3;
        }
        switch (importance) {
            case CRITICAL: return 1;
            case MAJOR: return 2;
            case GENERAL: return 3;
            case MINOR: return 4;
        }
        throw new NoSuchElementException();
    }
}
