/*
 * Builds the batching event log lazily and owns its parts. The first eventLog() call creates the
 * embedded Xodus persistent service and checks the temp directory. It then wraps the persistent
 * repository in a BatchingEventLogRepository driven by the shared scheduler and exposes it through
 * a DefaultEventLog; later calls return that same instance until close(). close() shuts the
 * batching repository before the persistent service and clears all three fields, so the next
 * eventLog() builds everything afresh. flush and the exporter and importer getters delegate to the
 * batching repository.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;
import com.e1c.g5rt.eventlog.common.DefaultEventLog;
import com.e1c.g5rt.eventlog.common.IEventLogService;
import com.e1c.g5rt.eventlog.embedded.batching.BatchingRepositoryConfig;
import com.e1c.g5rt.eventlog.embedded.xodus.EmbeddedXodusEventLogService;
import com.e1c.g5rt.eventlog.embedded.xodus.IFailedLoadNotificator;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Реализация ускоренного хранилища.<br/>
 * События сначала кладутся в оперативную память, потом сбрасываются на диск, затем в обычное хранилище.
 * 
 */
public final class BatchingEventLogService implements IEventLogService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchingLogger.LOGGER_NAME);

    private final ITimeService timeService;
    private final File dbFile;
    private final BatchingRepositoryConfig config;
    private final IFailedLoadNotificator notificator;
    private final BatchingRepositoryScheduler scheduler;
    private final ScheduledExecutorService xodusInitPool;
    private final ExecutorService importExportPool;

    /**
     * eventLog, eventLogRepository and persistentService are set together in eventLog() and
     * cleared together in close(), and both of those methods are synchronized on this service.
     */
    private IEventLog eventLog;
    BatchingEventLogRepository eventLogRepository;
    private EmbeddedXodusEventLogService persistentService;

    public BatchingEventLogService(BatchingRepositoryScheduler scheduler,
                                   ScheduledExecutorService xodusInitPool,
                                   BatchingRepositoryConfig config,
                                   File dbFile,
                                   ITimeService timeService,
                                   IFailedLoadNotificator notificator,
                                   ExecutorService importExportPool)
    {
        G5Preconditions.checkArgumentNotNull(config);
        G5Preconditions.checkArgumentNotNull(timeService);
        G5Preconditions.checkArgumentNotNull(dbFile);
        G5Preconditions.checkArgumentNotNull(notificator);
        G5Preconditions.checkArgumentNotNull(scheduler);
        G5Preconditions.checkArgumentNotNull(xodusInitPool);
        G5Preconditions.checkArgumentNotNull(importExportPool);

        this.timeService = timeService;
        this.dbFile = dbFile;
        this.config = config;
        this.notificator = notificator;
        this.scheduler = scheduler;
        this.xodusInitPool = xodusInitPool;
        this.importExportPool = importExportPool;
    }

    @Override
    public synchronized IEventLog eventLog()
    {
        // A non-null eventLog means initialization already ran, so repeated calls share one
        // instance until close() resets it.
        if (eventLog != null)
            return eventLog;

        LOGGER.info("Init event log for {}", config.getName());
        persistentService = new EmbeddedXodusEventLogService(xodusInitPool, importExportPool, dbFile, timeService, notificator);
        // When the temp directory can't be used, the config is disabled, but the batching
        // repository is still created below with that disabled config.
        Path tempFilesPath = ensureDefaultDirectoryExist();
        if (tempFilesPath == null)
        {
            LOGGER.warn("Can't start service because temp dir is not available. Acceleration will be disabled.");
            config.disable();
        }

        eventLogRepository = BatchingEventLogRepository.create(scheduler,
                persistentService.eventLogRepository(),
                config);
        eventLog = new DefaultEventLog(timeService, eventLogRepository);
        return eventLog;
    }

    /**
     * Returns the configured temp directory, creating it and any missing parents if absent;
     * returns null when the path exists but is not a directory, when it cannot be created, or when
     * it is not a valid path.
     */
    private Path ensureDefaultDirectoryExist()
    {
        Path tempDir = config.getPathForTempFiles();
        try
        {
            if (!Files.exists(tempDir))
            {
                Files.createDirectories(tempDir);
                return tempDir;
            }
            else if (Files.isDirectory(tempDir))
                return tempDir;

            LOGGER.warn("Can't use path \"{}\" because it is file", tempDir);
            return null;
        }
        catch (IOException | InvalidPathException e)
        {
            LOGGER.warn("Can't create directory with path \"{}\" because {}", tempDir, e.getMessage());
            return null;
        }
    }

    @Override
    public synchronized void close()
    {
        // The batching repository is closed before the persistent service it writes into; a
        // failure there is only logged, so the persistent service still gets closed.
        if (eventLogRepository != null)
        {
            try
            {
                eventLogRepository.close();
            }
            catch (Exception e)
            {
                LOGGER.warn("BatchingEventLogService.eventLogRepository.close:", e);
            }
        }
        if (persistentService != null)
            persistentService.close();
        // Clearing the fields lets a later eventLog() call build a new persistent service and
        // repository.
        eventLog = null;
        eventLogRepository = null;
        persistentService = null;
    }

    /**
     * eventLogRepository is set only by eventLog(), so this method and the two getters below need
     * eventLog() to have run and not to have been followed by close(); this method is also not
     * synchronized.
     */
    public void flush()
    {
        eventLogRepository.flush();
    }

    @Override
    public IParallelEventExporter getParallelExporter()
    {
        return eventLogRepository.getParallelExporter();
    }

    @Override
    public IParallelEventImporter getParallelImporter()
    {
        return eventLogRepository.getParallelImporter();
    }
}
