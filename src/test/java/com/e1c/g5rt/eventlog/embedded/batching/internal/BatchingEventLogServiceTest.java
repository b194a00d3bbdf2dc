/*
 * Tests the jobs of the batching service. Some services are built through the facade. Gated ones
 * run on an init pool that stays blocked until the test counts the gate down, so their store stays
 * unopened. Each test picks the timers, the direct importance and the capacity to force one path:
 * events kept in memory, sent to the store at once, written to numbered temp files, or sent on
 * when the store opens. count waits for the store to open, and several tests call it before
 * registering so that only importance and capacity decide where events go.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import static com.e1c.g5rt.eventlog.clientapi.EventImportance.CRITICAL;
import static com.e1c.g5rt.eventlog.clientapi.EventImportance.GENERAL;
import static com.e1c.g5rt.eventlog.clientapi.EventImportance.MAJOR;
import static com.e1c.g5rt.eventlog.clientapi.EventImportance.MINOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.eventlog.clientapi.EventId;
import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.EventName;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.common.Event;
import com.e1c.g5rt.eventlog.embedded.batching.BatchingRepositoryConfig;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the batching layer, through the service as {@code BatchingFacade} builds it.
 */
class BatchingEventLogServiceTest extends BatchingTestBase {
    /**
     * Matched against the whole file name: seven digits then .json, as in 0000001.json.
     */
    private static final String NUMBERED_FILE = "\\d{7}\\.json";

    private static void register(IEventLog log, EventImportance importance) {
        log.register(new EventName("Test"), importance, "message");
    }

    @Test
    void openCreatesMissingTempDir() {
        BatchingEventLogService service = service(config(HOUR, HOUR, CRITICAL, 10));
        IEventLog log = service.eventLog();

        // Repeated calls must give an equal log, and opening the log must create the missing temp
        // dir.
        assertEquals(log, service.eventLog());
        assertTrue(Files.isDirectory(dir.resolve("temp")));
        // The store opens empty and nothing reaches the failure handler.
        assertEquals(0, count(service.eventLogRepository));
        assertTrue(failures.isEmpty());
    }

    @Test
    void timerMovesBufferedEventsIntoStore() throws Exception {
        // Only the store timer is short (50 ms), so the buffered events can reach the store only
        // through it. await polls for about ten seconds.
        BatchingEventLogService service = service(config(HOUR, 50, CRITICAL, 10));
        register(service.eventLog(), GENERAL);
        register(service.eventLog(), MINOR);

        await(() -> count(service.eventLogRepository) == 2);
    }

    @Test
    void directImportanceSendsPendingBatchAtOnce() {
        BatchingEventLogService service = service(config(HOUR, HOUR, MAJOR, 10));
        IEventLog log = service.eventLog();
        // Lets the store open first, so the counts below depend only on importance.
        count(service.eventLogRepository);

        // GENERAL ranks below the direct importance MAJOR and stays buffered. CRITICAL ranks above
        // it, so the pending GENERAL event goes with it, giving a count of 2.
        register(log, GENERAL);
        assertEquals(0, count(service.eventLogRepository));
        register(log, CRITICAL);
        assertEquals(2, count(service.eventLogRepository));
    }

    @Test
    void noImportanceCountsAsGeneral() {
        // With no direct importance set, a MINOR event must stay buffered, while an event with
        // null importance sends both.
        BatchingEventLogService service = service(config(HOUR, HOUR, null, 10));
        IEventLog log = service.eventLog();
        count(service.eventLogRepository);

        register(log, MINOR);
        assertEquals(0, count(service.eventLogRepository));
        register(log, null);
        assertEquals(2, count(service.eventLogRepository));
    }

    @Test
    void overCapacityGoesToFileUntilStoreTakesIt() throws Exception {
        // Capacity 2 with the store held shut. The third event overflows into a numbered file
        // under temp/app, where app is the name from the config.
        BatchingEventLogService service = gatedService(config(HOUR, HOUR, CRITICAL, 2));
        IEventLog log = service.eventLog();
        register(log, GENERAL);
        register(log, GENERAL);
        assertEquals(0, tempFiles(NUMBERED_FILE).size());
        register(log, GENERAL);
        assertEquals(dir.resolve("temp").resolve("app"), tempFiles(NUMBERED_FILE).get(0).getParent());

        // Opening the gate lets the store open, yet the file's events must reach the store only on
        // flush, which must also remove the file.
        gate.countDown();
        assertEquals(0, count(service.eventLogRepository));
        service.flush();
        assertEquals(3, count(service.eventLogRepository));
        assertEquals(0, tempFiles(NUMBERED_FILE).size());
    }

    @Test
    void whileStoreIsNotReadyTimerAndFlushWriteFiles() throws Exception {
        // The file timer is 50 ms while the store is held shut, so the timer writes the first
        // event to a file. The flush then writes the second event to a second file.
        BatchingEventLogService service = gatedService(config(50, HOUR, CRITICAL, 10));
        register(service.eventLog(), GENERAL);
        await(() -> tempFiles(NUMBERED_FILE).size() == 1);

        register(service.eventLog(), GENERAL);
        service.flush();
        assertEquals(2, tempFiles(NUMBERED_FILE).size());
    }

    @Test
    void aboveFourTimesCapacityBatchGoesToStore() {
        // With capacity 1, four MINOR events stay buffered. The fifth, above four times the
        // capacity, must send all five to the store.
        BatchingEventLogService service = service(config(HOUR, HOUR, CRITICAL, 1));
        service.eventLog();
        count(service.eventLogRepository);
        for (int i = 0; i < 4; i++)
            register(service.eventLog(), MINOR);
        assertEquals(0, count(service.eventLogRepository));

        register(service.eventLog(), MINOR);
        assertEquals(5, count(service.eventLogRepository));
    }

    @Test
    void fileWriteFailureSendsLaterEventsStraightToStore() {
        BatchingEventLogService service = gatedService(config(HOUR, HOUR, CRITICAL, 10));
        service.eventLog();
        // A plain Object property value is registered on the repository while the store is shut.
        // The test then expects the next GENERAL event to reach the store once it opens, and only
        // that one event to be counted.
        service.eventLogRepository.register(new Event(Map.of(Event.ID, EventId.newId(), "bad", new Object())));
        service.flush();

        register(service.eventLog(), GENERAL);
        gate.countDown();
        assertEquals(1, count(service.eventLogRepository));
    }

    @Test
    void closeFlushesLastEventsSendsLaterOnesStraightToStoreAndStopEndsPools() throws Exception {
        BatchingEventLogService service = service(config(HOUR, HOUR, CRITICAL, 10));
        IEventLog log = service.eventLog();
        BatchingEventLogRepository repository = service.eventLogRepository;
        register(log, GENERAL);
        assertEquals(0, count(repository));

        // Closing the repository must move the buffered event into the store, and a later
        // registration must go straight to the store.
        repository.close();
        assertEquals(1, count(repository));
        register(log, GENERAL);
        assertEquals(2, count(repository));
        service.close();

        // A new service over the same db file must see both events once the first service is
        // closed.
        BatchingEventLogService reopened = service(config(HOUR, HOUR, CRITICAL, 10));
        reopened.eventLog();
        assertEquals(2, count(reopened.eventLogRepository));
        // After stop, no thread whose name starts with Eventlog- may remain. await allows about
        // ten seconds.
        facade.stop();
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Eventlog-")));
    }

    @Test
    void withoutUsableTempDirOrWhenDisabledEventsGoStraightToStore() throws Exception {
        // A plain file named temp makes the first two configs' temp dirs unusable: temp itself,
        // and sub under it. The third config is disabled. Each service must put its MINOR event
        // straight into the shared db, so the count grows by one per config.
        Files.createFile(dir.resolve("temp"));
        List<BatchingRepositoryConfig> configs = List.of(
            config(HOUR, HOUR, CRITICAL, 10),
            new BatchingRepositoryConfig(true, dir.resolve("temp").resolve("sub"), HOUR, HOUR, CRITICAL, "app", 10),
            new BatchingRepositoryConfig(false, dir.resolve("other"), HOUR, HOUR, CRITICAL, "app", 10));
        for (int i = 0; i < configs.size(); i++) {
            BatchingEventLogService service = service(configs.get(i));
            register(service.eventLog(), MINOR);
            assertEquals(i + 1, count(service.eventLogRepository));
            service.close();
        }
    }
}
