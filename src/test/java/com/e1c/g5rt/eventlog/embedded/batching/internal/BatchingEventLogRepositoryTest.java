/*
 * Checks that calls made on the batching repository land on the store it wraps. The wrapped store
 * is kept in a field, so assertions can read it directly and compare identities. Each test builds
 * a fresh store and repository. Hour-long timers, CRITICAL as the direct importance and capacity
 * 10 keep a registered GENERAL event buffered until some call sends it.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import static com.e1c.g5rt.eventlog.clientapi.EventImportance.CRITICAL;
import static com.e1c.g5rt.eventlog.clientapi.EventImportance.GENERAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.eventlog.clientapi.EventId;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.eventlog.clientapi.filters.EventsFilterEquals;
import com.e1c.g5rt.eventlog.common.Event;
import com.e1c.g5rt.eventlog.embedded.xodus.IXodusEventLogRepository;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneOffset;

/**
 * The calls the batching repository hands on to the store, joined as the service joins them.
 */
class BatchingEventLogRepositoryTest extends BatchingTestBase {
    private IXodusEventLogRepository store;
    private BatchingEventLogRepository repository;

    @BeforeEach
    void create() {
        // The store opens on the base class's init pool, and the repository below wraps this same
        // instance.
        store = store().eventLogRepository();
        repository = BatchingEventLogRepository.create(new BatchingRepositoryScheduler(pool), store,
            config(HOUR, HOUR, CRITICAL, 10));
    }

    /**
     * Builds an immutable property map with a fresh id, GENERAL importance, and a time at midnight
     * UTC of the given day, in epoch milliseconds.
     */
    private static Map<String, Object> event(String message, LocalDate day) {
        return Map.of(Event.ID, EventId.newId(), Event.MESSAGE, message, Event.IMPORTANCE, GENERAL,
            Event.TIME, day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
    }

    @Test
    void findWithLimitZeroIsEmptyOtherwiseFromStore() {
        // importData writes straight into the store, as the counts in the other tests show, so no
        // flush is needed before searching.
        repository.importData(List.of(event("a", LocalDate.of(2026, 1, 1))));

        // A limit of zero must yield no events even though a matching event is stored. A limit of
        // 10 with an equals filter on the message returns it.
        try (IEventsSearchResult none = repository.find(null, new FindOptions(0, 0, false));
             IEventsSearchResult some = repository.find(new EventsFilterEquals(Event.MESSAGE, "a"),
                 new FindOptions(0, 10, false))) {
            assertFalse(none.hasNext());
            assertEquals("a", some.next().getProperties().get(Event.MESSAGE));
        }
    }

    @Test
    void importExportAndParallelPassToStore() {
        // Importing an empty list must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> repository.importData(List.of()));
        repository.importData(List.of(event("a", LocalDate.of(2026, 1, 1)), event("b", LocalDate.of(2026, 1, 2))));

        // In ascending order, offset 1 skips event a on the earlier day, so the export starts with
        // b.
        try (IEventsSearchResult exported = repository.getExportData(null, new FindOptions(1, 10, false))) {
            assertEquals("b", exported.next().getProperties().get(Event.MESSAGE));
        }
        assertEquals(2, count(store));
        // The parallel exporter and importer must be the store's own instances, checked by
        // identity rather than by equality.
        assertSame(store.getParallelExporter(), repository.getParallelExporter());
        assertSame(store.getParallelImporter(), repository.getParallelImporter());
    }

    @Test
    void clearSendsBufferedEventsFirst() {
        repository.importData(List.of(event("stored", LocalDate.of(2026, 1, 1))));
        // Unlike importData, register only buffers here, so the store still holds just the
        // imported event.
        repository.register(new Event(event("buffered", LocalDate.of(2026, 1, 1))));
        assertEquals(1, count(store));

        // The store must be empty after clear and flush. A buffered event that survived the clear
        // would be flushed in and leave a count of 1.
        repository.clear();
        repository.flush();
        assertEquals(0, count(store));
    }

    @Test
    void schemaAndConnectionInfoComeFromStore() {
        repository.importData(List.of(event("a", LocalDate.of(2026, 1, 1))));

        // The schema is computed from the one stored event, and its id property is expected to
        // have the type name EventId.
        repository.computeSchema();
        assertEquals("EventId", repository.getSchemaInfo().getPropertyTypes().get(Event.ID));
        // Connection info must report the absolute path of the shared db file and the count of the
        // one imported event.
        assertEquals(dbFile().getAbsolutePath(), repository.getNoSqlConnectionInfo().getLocation());
        assertEquals(1, repository.getNoSqlConnectionInfo().getEventCount());
    }

    @Test
    void shrinkAndTrimRemoveFromStore() {
        // The drop event has the latest day, so the shrink leaves old and new, and the trim must
        // then remove only old.
        repository.importData(List.of(event("drop", LocalDate.of(2026, 3, 1)), event("old", LocalDate.of(2026, 1, 1)),
            event("new", LocalDate.of(2026, 2, 1))));

        // Shrink removes every event that matches the filter, here the one whose message equals
        // drop.
        repository.shrink(new ShrinkSettings(new EventsFilterEquals(Event.MESSAGE, "drop")));
        assertEquals(2, count(store));
        // Trimming at the new event's own day removes the earlier event but keeps one timed
        // exactly at that day's midnight.
        repository.trim(LocalDate.of(2026, 2, 1));
        // Reads the store directly rather than through the repository, and expects exactly one
        // event to be left.
        try (IEventsSearchResult left = store.find(null, new FindOptions(0, 10, false))) {
            assertEquals("new", left.next().getProperties().get(Event.MESSAGE));
            assertTrue(!left.hasNext());
        }
    }
}
