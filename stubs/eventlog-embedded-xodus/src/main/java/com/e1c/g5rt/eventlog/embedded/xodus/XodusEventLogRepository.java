// Stand-in for module com.e1c.g5rt.eventlog.embedded.xodus, which no registry serves.
package com.e1c.g5rt.eventlog.embedded.xodus;

import com.e1c.g5rt.datalayer.eapi.INoSqlStoreInfo;
import com.e1c.g5rt.eventlog.clientapi.EventId;
import com.e1c.g5rt.eventlog.clientapi.EventName;
import com.e1c.g5rt.eventlog.clientapi.EventOperations;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.eventlog.common.Event;
import com.e1c.g5rt.eventlog.common.EventSerializedProperty;
import com.e1c.g5rt.eventlog.common.EventSerializer;
import com.e1c.g5rt.eventlog.common.ISchemaInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneOffset;

/**
 * Holds the store's events in memory and writes all of them to events.json under the store's directory after each
 * change. Events written before the store is open are kept after the loaded ones; reads and removals wait for the
 * opening to end.
 */
final class XodusEventLogRepository implements IXodusEventLogRepository {
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new SimpleModule()
        .addSerializer(EventId.class, ToStringSerializer.instance)
        .addSerializer(EventName.class, ToStringSerializer.instance)
        .addSerializer(EventOperations.class, ToStringSerializer.instance));
    private static final TypeReference<List<List<EventSerializedProperty>>> FILE_TYPE =
        new TypeReference<List<List<EventSerializedProperty>>>() {
        };

    private final File dbFile;
    private final File eventsFile;
    private final CountDownLatch opening = new CountDownLatch(1);
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final IParallelEventExporter exporter = new IParallelEventExporter() {
    };
    private final IParallelEventImporter importer = new IParallelEventImporter() {
    };
    private volatile boolean ready;
    private volatile Map<String, String> schema = Map.of();

    XodusEventLogRepository(File dbFile) {
        this.dbFile = dbFile;
        this.eventsFile = new File(dbFile, "events.json");
    }

    void open() throws IOException {
        try {
            Files.createDirectories(dbFile.toPath());
            synchronized (this) {
                if (eventsFile.exists()) {
                    events.addAll(0, MAPPER.readValue(eventsFile, FILE_TYPE).stream()
                        .map(EventSerializer::deserialize).collect(Collectors.toList()));
                }
                ready = true;
                save();
            }
        } finally {
            opening.countDown();
        }
    }

    void close() {
        awaitOpening();
        ready = false;
    }

    private void awaitOpening() {
        try {
            opening.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void save() {
        if (!ready)
            return;
        try {
            MAPPER.writeValue(eventsFile, events.stream().map(EventSerializer::serialize).collect(Collectors.toList()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void add(List<Map<String, Object>> added) {
        added.forEach(properties -> events.add(new LinkedHashMap<>(properties)));
        save();
    }

    private void remove(Predicate<Map<String, Object>> which) {
        awaitOpening();
        synchronized (this) {
            events.removeIf(which);
            save();
        }
    }

    @Override
    public boolean isReadyToWrite() {
        return ready;
    }

    @Override
    public void register(IEvent event) {
        add(List.of(event.getProperties()));
    }

    @Override
    public boolean bulkInsert(List<Map<String, Object>> added) {
        add(added);
        return true;
    }

    @Override
    public void importData(List<Map<String, Object>> eventProperties) {
        add(eventProperties);
    }

    @Override
    public IEventsSearchResult find(IEventsFilterExpression filter, FindOptions options) {
        awaitOpening();
        List<IEvent> found;
        synchronized (this) {
            found = events.stream().filter(p -> filter == null || filter.matches(p))
                .map(Event::new).collect(Collectors.toList());
        }
        if (options.descending())
            Collections.reverse(found);
        Iterator<IEvent> page = found.stream().skip(options.offset()).limit(options.limit()).iterator();
        return new IEventsSearchResult() {
            @Override
            public boolean hasNext() {
                return page.hasNext();
            }

            @Override
            public IEvent next() {
                return page.next();
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public IEventsSearchResult getExportData(IEventsFilterExpression filter, FindOptions findOptions) {
        return find(filter, findOptions);
    }

    @Override
    public void clear() {
        remove(p -> true);
    }

    @Override
    public void shrink(ShrinkSettings settings) {
        remove(settings.filter()::matches);
    }

    @Override
    public void trim(LocalDate safePointDate) {
        long start = safePointDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        remove(p -> p.get(Event.TIME) instanceof Number && ((Number) p.get(Event.TIME)).longValue() < start);
    }

    @Override
    public ISchemaInfo getSchemaInfo() {
        Map<String, String> found = schema;
        return () -> found;
    }

    @Override
    public void computeSchema() {
        awaitOpening();
        Map<String, String> found = new LinkedHashMap<>();
        synchronized (this) {
            events.forEach(p -> EventSerializer.serialize(p).forEach(s -> found.putIfAbsent(s.name, s.type)));
        }
        schema = Collections.unmodifiableMap(found);
    }

    @Override
    public INoSqlStoreInfo getNoSqlConnectionInfo() {
        awaitOpening();
        long count;
        synchronized (this) {
            count = events.size();
        }
        return new INoSqlStoreInfo() {
            @Override
            public String getLocation() {
                return dbFile.getAbsolutePath();
            }

            @Override
            public long getEventCount() {
                return count;
            }
        };
    }

    @Override
    public IParallelEventImporter getParallelImporter() {
        return importer;
    }

    @Override
    public IParallelEventExporter getParallelExporter() {
        return exporter;
    }

    @Override
    public String toString() {
        return "XodusEventLogRepository{" + dbFile + '}';
    }
}
