/*
 * Reads a temp file of saved events back into property maps for import, and removes such files.
 * The file is read as UTF-8 text and parsed with Jackson as a sequence of serialized-property
 * lists, and EventSerializer rebuilds each list into one event. A file that can't be decoded or
 * parsed is renamed with the .corrupted suffix, and an empty list is returned instead.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.g5rt.eventlog.common.EventSerializedProperty;
import com.e1c.g5rt.eventlog.common.EventSerializer;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для чтения-удаления файла, хранящего события для их восстановления в основном хранилище.
 *
 */
public final class FileWithEventsToRestore
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchingLogger.LOGGER_NAME);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final TypeReference<List<EventSerializedProperty>> IMPORT_TYPE_REF =
            new TypeReference<List<EventSerializedProperty>>()
            {
                // nothing
            };

    /**
     * Suffix for files that failed to load or delete; FileToStoreTransferTask deletes files ending
     * with it when it scans the directory.
     */
    public static final String CORRUPTED = ".corrupted"; //$NON-NLS-1$
    private final Path path;

    public static List<Map<String, Object>> load(Path path)
    {
        return new FileWithEventsToRestore(path).load();
    }

    public static void delete(Path path)
    {
        new FileWithEventsToRestore(path).delete();
    }

    private FileWithEventsToRestore(Path path)
    {
        this.path = path;
    }

    private List<Map<String, Object>> load()
    {
        // A missing file yields an empty list, which callers treat as nothing to import.
        if (!Files.exists(path))
            return Collections.emptyList();

        StringBuilder contentBuilder = new StringBuilder();

        try (Stream<String> stream = Files.lines(path, StandardCharsets.UTF_8))
        {
            stream.forEach(s -> contentBuilder.append(s).append('\n'));
        }
        catch (NoSuchFileException e)
        {
            // nothing
        }
        catch (IOException e)
        {
            // Opening errors leave the builder empty; parsing the empty text below then returns an
            // empty list without renaming the file.
            LOGGER.warn("action=LOAD_FROM_FILE_FAILED,file=" + path + ':', e); //$NON-NLS-1$
        }
        catch (UncheckedIOException e)
        {
            // Bytes that are not UTF-8 fail while the lines are read and are treated as a corrupted file.
            LOGGER.warn("action=LOAD_FROM_FILE_FAILED,file=" + path + ':', e); //$NON-NLS-1$
            tryRenameFileAsCorrupted();
            return Collections.emptyList();
        }

        String result = contentBuilder.toString();

        JsonFactory factory = OBJECT_MAPPER.getFactory();

        try (JsonParser jsonParser = factory.createParser(result))
        {
            jsonParser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves to the first token; for the expected shape, such as [[p1, p2], [p3]], that is
            // the start of the outer array.
            jsonParser.nextToken();
            return deserializeEvents(jsonParser);
        }
        catch (IOException e)
        {
            LOGGER.warn("action=LOAD_FROM_FILE_FAILED,file=" + path + ':', e); //$NON-NLS-1$

            tryRenameFileAsCorrupted();

            return Collections.emptyList();
        }
    }

    private List<Map<String, Object>> deserializeEvents(JsonParser jsonParser) throws IOException
    {
        List<Map<String, Object>> events = new ArrayList<>();

        if (!jsonParser.hasCurrentToken())
            return events;

        // Skips the outer array start, so each element is read below as one event's property list.
        if (jsonParser.getCurrentToken().isStructStart())
            jsonParser.nextToken();

        // Stops at the outer array's end or at the end of input; with [[p1, p2], [p3]] it reads
        // two events.
        while (jsonParser.hasCurrentToken() && !jsonParser.getCurrentToken().isStructEnd())
        {
            List<EventSerializedProperty> res = OBJECT_MAPPER.readValue(jsonParser,
                    IMPORT_TYPE_REF);
            events.add(EventSerializer.deserialize(res));

            jsonParser.nextToken();
        }

        return events;
    }

    private void tryRenameFileAsCorrupted()
    {
        try
        {
            // Appends the suffix to the full name, e.g. x.json becomes x.json.corrupted, so the
            // file no longer ends with .json and is not restored again.
            Files.move(path, Paths.get(path + CORRUPTED));
        }
        catch (IOException e)
        {
            LOGGER.warn("action=RENAME_CORRUPTED_FILE_FAILED,file=" + path + ':', e); //$NON-NLS-1$
        }
    }

    private void delete()
    {
        try
        {
            Files.delete(path);
        }
        catch (IOException e1)
        {
            // If the file can't be deleted, renaming it to .corrupted still keeps it from being
            // imported again; the delete error is logged only when both steps fail.
            try
            {
                Files.move(path, Paths.get(path + CORRUPTED));
            }
            catch (IOException e2)
            {
                LOGGER.warn("action=DELETE_FILE_FAILED,file=" + path + ':', e1); //$NON-NLS-1$
            }
        }
    }
}
