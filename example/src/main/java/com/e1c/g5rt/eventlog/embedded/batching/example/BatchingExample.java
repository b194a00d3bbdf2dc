package com.e1c.g5rt.eventlog.embedded.batching.example;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.EventName;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.common.IEventLogService;
import com.e1c.g5rt.eventlog.embedded.batching.BatchingFacade;
import com.e1c.g5rt.eventlog.embedded.batching.BatchingRepositoryConfig;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Registers the events given on the command line through the batching layer, closes it, then opens the store
 * again (restoring any events left in temp files) and prints what it holds.
 * <p>
 * Arguments: tempDir timeForSaveToFileMs timeToSaveInRegularStoreMs directImportance|- name capacity dbDir
 * message[:IMPORTANCE]...
 */
public final class BatchingExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 7) {
            System.err.println("Usage: tempDir fileMs storeMs directImportance|- name capacity dbDir message[:IMPORTANCE]...");
            System.exit(2);
        }
        Path tempDir = Paths.get(args[0]);
        File dbFile = new File(args[6]);
        ITimeService timeService = System::currentTimeMillis;
        EventName name = new EventName("Example");

        BatchingFacade facade = new BatchingFacade();
        IEventLogService service = facade.newEventLogService(config(args), dbFile, timeService,
            error -> System.err.println("Store failed to open: " + error));
        IEventLog log = service.eventLog();
        for (int i = 7; i < args.length; i++) {
            int colon = args[i].lastIndexOf(':');
            if (colon < 0)
                log.register(name, null, args[i]);
            else
                log.register(name, EventImportance.valueOf(args[i].substring(colon + 1)), args[i].substring(0, colon));
        }
        service.close();
        facade.stop();

        // A new config: the first one may have been disabled by a temp dir that cannot be used.
        facade = new BatchingFacade();
        service = facade.newEventLogService(config(args), dbFile, timeService,
            error -> System.err.println("Store failed to open: " + error));
        log = service.eventLog();
        for (int i = 0; i < 100 && hasTempFiles(tempDir); i++)
            Thread.sleep(100);
        try (IEventsSearchResult found = log.find(null, new FindOptions(0, Integer.MAX_VALUE, false))) {
            while (found.hasNext()) {
                Map<String, Object> event = found.next().getProperties();
                System.out.println(event.get("_Time") + " " + event.get("_Importance") + " " + event.get("_Message"));
            }
        }
        service.close();
        facade.stop();
    }

    private static BatchingRepositoryConfig config(String[] args) {
        return new BatchingRepositoryConfig(true, Paths.get(args[0]), Integer.parseInt(args[1]),
            Integer.parseInt(args[2]), "-".equals(args[3]) ? null : EventImportance.valueOf(args[3]), args[4],
            Integer.parseInt(args[5]));
    }

    /**
     * True while event files wait under the temp dir to be restored into the store.
     */
    private static boolean hasTempFiles(Path tempDir) throws Exception {
        if (!Files.isDirectory(tempDir))
            return false;
        try (Stream<Path> files = Files.walk(tempDir)) {
            return files.anyMatch(f -> f.toString().endsWith(".json"));
        }
    }
}
