/*
 * Shared fixture for the batching tests. Each test gets a fresh JUnit temp dir, one facade, a
 * single-thread init pool, a two-thread worker pool, a one-shot gate and a thread-safe list that
 * collects reported failures. All services and stores built here use the same db file under that
 * dir, so a later service sees what an earlier one stored. The gated service and the store helper
 * both use the init pool. After holdInitPool, their stores open only once a test counts the gate
 * down.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.common.IEventLogRepository;
import com.e1c.g5rt.eventlog.embedded.batching.BatchingFacade;
import com.e1c.g5rt.eventlog.embedded.batching.BatchingRepositoryConfig;
import com.e1c.g5rt.eventlog.embedded.xodus.EmbeddedXodusEventLogService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Services over the store stand-in in a temp dir; a gated store opens only when {@link #gate} opens.
 */
abstract class BatchingTestBase {
    /**
     * One hour in milliseconds, so a timer set to it does not fire during a test.
     */
    static final int HOUR = 3_600_000;

    @TempDir
    Path dir;
    final BatchingFacade facade = new BatchingFacade();
    final ScheduledExecutorService initPool = Executors.newSingleThreadScheduledExecutor();
    final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
    /**
     * Count one: a single countDown opens it for good, and later awaits return at once.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    final List<Throwable> failures = new CopyOnWriteArrayList<>();

    /**
     * Runs after each test. shutdownNow interrupts the task blocked on the gate, so a test that
     * never opens it still frees the init pool.
     */
    @AfterEach
    void stopPools() {
        facade.stop();
        initPool.shutdownNow();
        pool.shutdownNow();
    }

    BatchingRepositoryConfig config(int fileMs, int storeMs, EventImportance direct, int capacity) {
        // The temp dir is dir/temp and the name is app, which is why the numbered files appear
        // under dir/temp/app.
        return new BatchingRepositoryConfig(true, dir.resolve("temp"), fileMs, storeMs, direct, "app", capacity);
    }

    File dbFile() {
        return dir.resolve("db").toFile();
    }

    BatchingEventLogService service(BatchingRepositoryConfig config) {
        // Failures the service reports are added to failures, which the tests inspect.
        return (BatchingEventLogService) facade.newEventLogService(config, dbFile(), System::currentTimeMillis,
            failures::add);
    }

    /**
     * Stores opened on the init pool after this call open only when the gate opens.
     */
    void holdInitPool() {
        // The single-thread pool runs this task first and blocks on the gate, so any store opening
        // queued after it must wait. On interrupt it restores the flag and returns.
        initPool.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    BatchingEventLogService gatedService(BatchingRepositoryConfig config) {
        holdInitPool();
        // Built directly rather than through the facade, so that it uses the held init pool. The
        // worker pool serves both the scheduler and the last argument.
        return new BatchingEventLogService(new BatchingRepositoryScheduler(pool), initPool, config, dbFile(),
            System::currentTimeMillis, failures::add, pool);
    }

    EmbeddedXodusEventLogService store() {
        // Uses the same init pool, so after holdInitPool this store also stays shut until the gate
        // opens.
        return new EmbeddedXodusEventLogService(initPool, pool, dbFile(), System::currentTimeMillis, failures::add);
    }

    /**
     * Events in the store; waits for it to open.
     */
    static int count(IEventLogRepository repository) {
        int count = 0;
        // Reads up to 1000 events from the start, enough for these tests, and closes the result
        // after counting.
        try (IEventsSearchResult found = repository.find(null, new FindOptions(0, 1000, false))) {
            for (; found.hasNext(); found.next())
                count++;
        }
        return count;
    }

    List<Path> tempFiles(String pattern) {
        // A missing temp dir gives an empty list instead of the exception Files.walk would throw.
        if (!Files.isDirectory(dir.resolve("temp")))
            return List.of();
        try (Stream<Path> files = Files.walk(dir.resolve("temp"))) {
            return files.filter(f -> f.getFileName().toString().matches(pattern)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. The final check fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
