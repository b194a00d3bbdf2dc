/*
 * Owns the thread pools that every batching event log service built here shares. The constructor
 * starts a two-thread scheduled pool for batching and wraps it in a single
 * BatchingRepositoryScheduler. It also starts a scheduled pool for Xodus initialisation and a
 * fixed pool for import and export. newEventLogService hands the same scheduler and pools to each
 * new BatchingEventLogService, so all services compete for these threads. After stop(), the
 * executors reject tasks submitted to them.
 */
package com.e1c.g5rt.eventlog.embedded.batching;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.eventlog.common.IEventLogService;
import com.e1c.g5rt.eventlog.embedded.batching.internal.BatchingEventLogService;
import com.e1c.g5rt.eventlog.embedded.batching.internal.BatchingRepositoryScheduler;
import com.e1c.g5rt.eventlog.embedded.xodus.IFailedLoadNotificator;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Вспомогательный класс для создания пулов потоков и фонового переноса для множества репозиториев буферизации (батчинга) журнала регистрации.
 */
public final class BatchingFacade {
    /**
     * Fixed at two threads, however many repositories are registered; only the scheduler built in
     * the constructor submits work to it.
     */
    private final ScheduledExecutorService batchingPool;
    private final BatchingRepositoryScheduler scheduler;
    private final ScheduledExecutorService xodusInitPool;
    private final ExecutorService importExportPool;

    public BatchingFacade() {
        batchingPool = Executors.newScheduledThreadPool(
            2,
            new BatchingThreadFactory("Eventlog-Batching-")
        );
        scheduler = new BatchingRepositoryScheduler(batchingPool);
        // Sized as half the processors with a floor of two: on 8 processors 8 / 2 = 4 threads,
        // while on 1, 2 or 3 processors the floor of 2 applies.
        xodusInitPool = Executors.newScheduledThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
            new BatchingThreadFactory("Eventlog-Init-")
        );
        importExportPool = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
            new BatchingThreadFactory("Eventlog-IE-")
        );
    }

    public IEventLogService newEventLogService(
        BatchingRepositoryConfig config,
        File dbFile,
        ITimeService timeService,
        IFailedLoadNotificator failedLoadNotificator
    ) {
        return new BatchingEventLogService(
            scheduler,
            xodusInitPool,
            config,
            dbFile,
            timeService,
            failedLoadNotificator,
            importExportPool
        );
    }

    public void stop() {
        // shutdownNow interrupts running tasks and discards queued ones without waiting for them
        // to finish.
        xodusInitPool.shutdownNow();
        batchingPool.shutdownNow();
        importExportPool.shutdownNow();
    }

    /**
     * Each pool gets its own factory, so thread numbering restarts at 1 per pool, e.g.
     * "Eventlog-IE-1", "Eventlog-IE-2".
     */
    private static final class BatchingThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger();
        private final String label;

        BatchingThreadFactory(String label) {
            this.label = label;
        }

        @Override
        public Thread newThread(@Nonnull Runnable r) {
            return new Thread(r, label + counter.incrementAndGet());
        }
    }
}
