/*
 * Tests restoring numbered JSON files left under temp/app into the store. Values must come back
 * equal, with their types. A file is skipped when its first event id is already stored, and
 * unreadable files are renamed .corrupted and then deleted. Files are either written by hand or
 * left by a gated service whose store never opens. A second service, or a task created directly
 * over the temp dir, then picks them up.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import static com.e1c.g5rt.eventlog.clientapi.EventImportance.CRITICAL;
import static com.e1c.g5rt.eventlog.clientapi.EventImportance.MAJOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.eventlog.clientapi.EventId;
import com.e1c.g5rt.eventlog.clientapi.EventName;
import com.e1c.g5rt.eventlog.clientapi.EventOperations;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.common.Event;
import com.e1c.g5rt.eventlog.embedded.xodus.IXodusEventLogRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Restoring leftover temp files into the store at start.
 */
class FileToStoreTransferTaskTest extends BatchingTestBase {
    /**
     * Creates temp/app when missing and writes the file there, where the tests expect the task to
     * look.
     */
    private Path writeTempFile(String name, String content) throws Exception {
        return Files.writeString(Files.createDirectories(dir.resolve("temp").resolve("app")).resolve(name), content);
    }

    @Test
    void leftoverFilesAreRestoredAtStartWithEqualValues() throws Exception {
        BatchingEventLogService first = gatedService(config(HOUR, HOUR, CRITICAL, 10));
        first.eventLog();
        // Mixes value types, among them an event name, operations, an importance, a long time and
        // an int count, so the equality check covers each one.
        Map<String, Object> properties = Map.of(Event.ID, EventId.newId(), Event.NAME, new EventName("name"),
            "operations", new EventOperations(List.of("read", "write")), Event.IMPORTANCE, MAJOR, Event.TIME, 5L,
            Event.MESSAGE, "message", "count", 7);
        first.eventLogRepository.register(new Event(properties));
        // Closing while the store is held shut must leave the buffered event in one numbered file.
        first.eventLogRepository.close();
        assertEquals(1, tempFiles("\\d{7}\\.json").size());

        BatchingEventLogService second = service(config(HOUR, HOUR, CRITICAL, 10));
        second.eventLog();
        // Waits until no .json file is left before searching the store.
        await(() -> tempFiles(".*\\.json").isEmpty());
        try (IEventsSearchResult found = second.eventLogRepository.find(null, new FindOptions(0, 10, false))) {
            // Map equality compares values with equals, so count must come back as the Integer 7
            // and time as the Long 5, not just as equal numbers.
            assertEquals(properties, found.next().getProperties());
            assertFalse(found.hasNext());
        }
    }

    @Test
    void waitsForStoreThenSkipsFileWhoseFirstIdIsThere() throws Exception {
        // With the init pool held, the store stays shut, and the first call below must return
        // false.
        holdInitPool();
        IXodusEventLogRepository store = store().eventLogRepository();
        EventId id = EventId.newId();
        store.importData(List.of(Map.of(Event.ID, id)));
        // The file's first event carries the id imported above, so the task must skip it: the
        // store keeps one event and the file is gone.
        writeTempFile("0000001.json", "[[{\"name\":\"_Id\",\"type\":\"EventId\",\"value\":\""
            + id.serializeToBase64String() + "\"},{\"name\":\"x\",\"type\":\"String\",\"value\":\"y\"}]]");

        FileToStoreTransferTask task = FileToStoreTransferTask.create(dir.resolve("temp"), store);
        assertFalse(task.call());
        gate.countDown();
        // Waits for the store to open before calling the task again.
        count(store);
        assertTrue(task.call());
        assertEquals(1, count(store));
        assertEquals(List.of(), tempFiles(".*\\.json"));
    }

    @Test
    void unreadableFileIsMarkedCorruptedThenDeletedOnNextScan() throws Exception {
        IXodusEventLogRepository store = store().eventLogRepository();
        count(store);
        writeTempFile("0000002.json", "[[{");
        Path notUtf8 = writeTempFile("0000003.json", "[[{\"name\":\"x\",\"type\":\"String\",\"value\":\"");
        // Appends the bytes 0xFF and 0xFE inside the string value, which UTF-8 cannot decode. This
        // breaks the second file in a way other than the first file's truncated JSON.
        Files.write(notUtf8, new byte[] { (byte) 0xFF, (byte) 0xFE, '"', '}', ']', ']' }, StandardOpenOption.APPEND);

        // One call must mark both bad files .corrupted and still return true.
        assertTrue(FileToStoreTransferTask.create(dir.resolve("temp"), store).call());
        assertEquals(2, tempFiles(".*\\.json\\.corrupted").size());
        // Only creating a new task, without calling it, must remove the .corrupted files.
        FileToStoreTransferTask.create(dir.resolve("temp"), store);
        assertEquals(List.of(), tempFiles(".*corrupted"));
        // Neither bad file may add an event to the store.
        assertEquals(0, count(store));
    }
}
