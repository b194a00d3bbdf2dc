/*
 * Runs the periodic transfer jobs of each batching repository on one shared scheduled pool. init()
 * starts three fixed-rate jobs per repository: memory to file, memory to regular store, and saved
 * files to the persistent repository. Each job's future is kept in a map keyed by the config's
 * temp-file path. The file-to-store job cancels itself once its task reports completion, and
 * remove() cancels all three jobs for a config's path.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.eventlog.embedded.batching.BatchingRepositoryConfig;
import com.e1c.g5rt.eventlog.embedded.xodus.IXodusEventLogRepository;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Общий класс для запуска задач по переносу данных.
 *
 */
public final class BatchingRepositoryScheduler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchingLogger.LOGGER_NAME);

    private final ScheduledExecutorService scheduledThreadPool;

    /**
     * Keyed by the temp-file path, so remove() finds a repository's jobs through its config; a
     * second init with the same path replaces the stored futures.
     */
    private final ConcurrentHashMap<Path, ScheduledFuture<?>> memToFileFutures = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Path, ScheduledFuture<?>> memToStoreFutures = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Path, ScheduledFuture<?>> fileToStoreFutures = new ConcurrentHashMap<>();

    public BatchingRepositoryScheduler(ScheduledExecutorService scheduledThreadPool)
    {
        this.scheduledThreadPool = scheduledThreadPool;
    }

    public void init(
            BatchingRepositoryConfig config,
            BatchingEventLogRepository repository,
            IXodusEventLogRepository persistentRepository)
    {
        LOGGER.debug("action=INIT_SCHEDULER,app={},file={}ms,store={}ms",
                config.getName(),
                config.getTimeForSaveToFile(),
                config.getTimeToSaveInRegularStore());

        Path path = config.getPathForTempFiles();

        // Both memory jobs use their configured interval in milliseconds as both the initial delay
        // and the period; for example, 500 means a first run after 500 ms and then one every 500
        // ms.
        memToFileFutures.put(path, scheduledThreadPool
                .scheduleAtFixedRate(
                        repository.getMemoryToFileTask(),
                        config.getTimeForSaveToFile(),
                        config.getTimeForSaveToFile(),
                        TimeUnit.MILLISECONDS));

        memToStoreFutures.put(path, scheduledThreadPool
                .scheduleAtFixedRate(
                        repository.getMemoryToStoreTask(),
                        config.getTimeToSaveInRegularStore(),
                        config.getTimeToSaveInRegularStore(),
                        TimeUnit.MILLISECONDS));

        // The file-to-store job runs at once and then every second, so files left in the temp
        // directory reach the store as soon as it is ready.
        fileToStoreFutures.put(path, scheduledThreadPool
                .scheduleAtFixedRate(
                        createFileToStoreTask(config, persistentRepository),
                        0,
                        1000,
                        TimeUnit.MILLISECONDS));
    }

    private @Nonnull Runnable createFileToStoreTask(BatchingRepositoryConfig config,
                                                    IXodusEventLogRepository persistentRepository)
    {
        FileToStoreTransferTask task = FileToStoreTransferTask.create(
                config.getPathForTempFiles(),
                persistentRepository);
        // The future is looked up at run time because it does not exist yet when the lambda is
        // built; if the first run ends before the put, the null check skips cancellation and a
        // later run that returns true cancels it.
        return () -> {
            if (Boolean.TRUE.equals(task.call()))
            {
                ScheduledFuture<?> future = fileToStoreFutures.get(
                        config.getPathForTempFiles()
                );
                if (future != null)
                    future.cancel(false);
            }
        };
    }

    private void cancelFuture(ConcurrentHashMap<Path, ScheduledFuture<?>> futures, Path key)
    {
        ScheduledFuture<?> future = futures.get(key);
        // cancel(false) lets a run already in progress finish instead of interrupting it; futures
        // that are already done are left alone.
        if (future != null && !future.isDone())
            future.cancel(false);
    }

    public void remove(BatchingRepositoryConfig config)
    {
        Path pathForTempFiles = config.getPathForTempFiles();
        cancelFuture(fileToStoreFutures, pathForTempFiles);
        cancelFuture(memToFileFutures, pathForTempFiles);
        cancelFuture(memToStoreFutures, pathForTempFiles);
    }
}
