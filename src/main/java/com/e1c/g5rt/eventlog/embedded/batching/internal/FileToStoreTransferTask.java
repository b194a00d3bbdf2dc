/*
 * Moves events saved in temp files back into the persistent Xodus repository. The factory without
 * a file list scans the directory once. That scan deletes files marked corrupted, and it renames
 * each .json file with no hyphen in its name, as FileWithEventsToSave names them, to a unique UUID
 * name and queues it. Each call() waits for the store to be ready, imports every queued file whose
 * events are not already stored, and deletes it. The Boolean result tells the scheduler whether to
 * stop: true after success or after more than MAX_RESTORE_RETRIES failed attempts.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.filters.EventsFilterEquals;
import com.e1c.g5rt.eventlog.embedded.xodus.IXodusEventLogRepository;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileToStoreTransferTask implements Callable<Boolean>
{
    private static final int MAX_RESTORE_RETRIES = 100;

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchingLogger.LOGGER_NAME);

    private final Path path;
    private final Set<Path> filesToProcess = new HashSet<>();
    private final IXodusEventLogRepository repository;
    /**
     * Counts calls that failed with an exception; it is never reset, so the failures need not be
     * consecutive.
     */
    private int retryCount = 0;

    public static FileToStoreTransferTask create(Path path, IXodusEventLogRepository repository)
    {
        FileToStoreTransferTask task = new FileToStoreTransferTask(path, repository);
        // Only files present at creation are queued; files written afterwards are not picked up by
        // this task.
        task.renameOldTemporaryFiles();
        return task;
    }

    public static FileToStoreTransferTask create(Path path, IXodusEventLogRepository repository, Collection<Path> files)
    {
        FileToStoreTransferTask task = new FileToStoreTransferTask(path, repository);
        task.filesToProcess.addAll(files);
        return task;
    }

    private FileToStoreTransferTask(Path path, IXodusEventLogRepository repository)
    {
        this.path = path;
        this.repository = repository;
    }

    private void renameOldTemporaryFiles()
    {
        try
        {
            Files.walkFileTree(path, new FileVisitor<Path>()
            {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                {
                    try
                    {
                        if (file.toString().endsWith(FileWithEventsToRestore.CORRUPTED))
                        {
                            Files.delete(file);
                        }
                        else if (file.toString().endsWith(FileWithEventsToSave.EXTENSION) && !file.getFileName().toString().contains("-")) //$NON-NLS-1$
                        {
                            Path newName = file.getParent().resolve(UUID.randomUUID() + FileWithEventsToSave.EXTENSION);
                            // Draws fresh UUIDs until the name is free, so the move never
                            // overwrites an existing file.
                            while (Files.exists(newName))
                                newName = file.getParent().resolve(UUID.randomUUID() + FileWithEventsToSave.EXTENSION);
                            Files.move(file, newName);
                            filesToProcess.add(newName);
                        }
                    }
                    catch (IOException e)
                    {
                        // A file that cannot be deleted or renamed is skipped so the rest of the
                        // directory is still handled.
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                {
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException e)
        {
            // TODO Разобраться, что делать дальше, какой собственно смысл игнорировать исключение?
        }
    }

    @Override
    public synchronized Boolean call()
    {
        // Returning false leaves the scheduled job running, so an interrupted run is simply tried
        // again.
        if (Thread.currentThread().isInterrupted())
            return false;

        LOGGER.debug("action=RESTORE_FROM_DIR_BEGIN,dir={}", path);

        // Returning false while the store is not ready keeps the job alive for the next run, and
        // this case does not count toward retryCount.
        if (!repository.isReadyToWrite())
        {
            LOGGER.debug("action=STORE_NOT_READY,store={},dir={}", repository, path);

            return false;
        }

        try
        {
            // Files stay in the set after success; on a later attempt, files already deleted load
            // as empty and are skipped, so only the remaining ones are imported.
            for (Path file : filesToProcess)
            {
                processFile(file);
            }

            LOGGER.debug("action=RESTORE_FROM_DIR_COMPLETED,dir={}", path);

            return true;
        }
        catch (Exception e)
        {
            // With MAX_RESTORE_RETRIES at 100, failures 1 through 100 return false and the 101st
            // returns true, which ends the job with the unprocessed files left on disk.
            retryCount++;
            if (retryCount > MAX_RESTORE_RETRIES)
            {
                LOGGER.debug("action=RESTORE_FROM_DIR_UNCOMPLETED,dir={}", path);

                return true;
            }

            return false;
        }
    }

    private void processFile(Path file)
    {
        LOGGER.trace("action=RESTORING_FROM_FILE,file={}", file);

        // Nothing is imported or deleted when load returns an empty list.
        List<Map<String, Object>> events = FileWithEventsToRestore.load(file);
        if (!events.isEmpty())
        {
            // Looks up the first event's _Id in the store; if it is found, the file counts as
            // already imported and is only deleted, so a file imported but not removed is not
            // imported twice.
            try (IEventsSearchResult search = repository.find(
                    new EventsFilterEquals("_Id", events.get(0).get("_Id")), //$NON-NLS-1$ //$NON-NLS-2$
                    new FindOptions(0, 1, false)))
            {
                if (!search.hasNext())
                {
                    repository.importData(events);

                    LOGGER.debug(
                            "action=RESTORE_FROM_FILE_COMPLETED,events={},file={}", //$NON-NLS-1$
                            events.size(),
                            file);
                }
                else
                    LOGGER.debug("action=FILE_IGNORED,file={}", file); //$NON-NLS-1$

                // The file is deleted after an import and after a skip alike; if deletion fails it
                // is renamed to .corrupted, and the next directory scan deletes it.
                FileWithEventsToRestore.delete(file);
            }
        }
    }
}
