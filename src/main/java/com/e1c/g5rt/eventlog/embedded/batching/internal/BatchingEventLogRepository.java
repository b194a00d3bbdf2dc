/*
 * Buffers registered events in memory and writes them in batches to a persistent repository,
 * spilling them to temp files when needed. Registration goes to an ApplicationEventCollector,
 * whose flush callbacks come back into flushFile and flushStore. These use
 * MemoryToFileTransferTask to write temp files and MemoryToStoreTransferTask to write to the store
 * when it reports ready. Search, import, export, schema, shrink and trim calls go straight to the
 * persistent repository. The constructor registers the repository with the shared scheduler, and
 * close() removes it and flushes what is left.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.g5rt.datalayer.eapi.INoSqlStoreInfo;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.eventlog.common.EventLogRepositoryBase;
import com.e1c.g5rt.eventlog.common.ISchemaInfo;
import com.e1c.g5rt.eventlog.embedded.batching.BatchingRepositoryConfig;
import com.e1c.g5rt.eventlog.embedded.xodus.IXodusEventLogRepository;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.LocalDate;

/**
 * Класс отвечающий за репозиторий для буферизованной записи журнала регистрации.
 */
public final class BatchingEventLogRepository extends EventLogRepositoryBase implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchingLogger.LOGGER_NAME);

    private final IXodusEventLogRepository persistentRepository;
    private final BatchingRepositoryConfig config;

    private final BatchingRepositoryScheduler scheduler;
    private final ApplicationEventCollector eventCollector;

    private final MemoryToFileTransferTask memoryToFileTask;
    private final MemoryToStoreTransferTask memoryToStoreTask;

    /**
     * Starts as the config flag; close() sets it to false, after which registerImpl writes each
     * event directly to the persistent repository.
     */
    private final AtomicBoolean isEnabled;

    /**
     * Создание репозитория.
     *
     * @param scheduler {@link BatchingRepositoryScheduler}.
     * @param persistentRepository {@link IXodusEventLogRepository}.
     * @param config {@link BatchingRepositoryConfig}.
     * @return созданный репозиторий.
     */
    public static BatchingEventLogRepository create(
        BatchingRepositoryScheduler scheduler,
        IXodusEventLogRepository persistentRepository,
        BatchingRepositoryConfig config
    ) {
        return new BatchingEventLogRepository(scheduler, persistentRepository, config);
    }

    private BatchingEventLogRepository(BatchingRepositoryScheduler scheduler, IXodusEventLogRepository persistentRepository, BatchingRepositoryConfig config) {
        this.persistentRepository = persistentRepository;
        this.config = config;

        this.scheduler = scheduler;
        // The method references capture this, so the task fields assigned below are read when a
        // flush happens, not at this point.
        this.eventCollector = new ApplicationEventCollector(config, this::flushFile, this::flushStore);

        this.memoryToFileTask = new MemoryToFileTransferTask(config.getPathForTempFiles(), eventCollector);
        this.memoryToStoreTask = new MemoryToStoreTransferTask(persistentRepository, eventCollector, this::flushFile);

        // Registers this repository and its store with the shared scheduler; close() removes the
        // entry using the same config.
        this.scheduler.init(config, this, persistentRepository);
        this.isEnabled = new AtomicBoolean(config.isEnabled());
    }

    /* package-private */ MemoryToFileTransferTask getMemoryToFileTask() {
        return this.memoryToFileTask;
    }

    /* package-private */ MemoryToStoreTransferTask getMemoryToStoreTask() {
        return this.memoryToStoreTask;
    }

    private void flushFile(FileWithEventsToSave file) {
        // Returns the number of events written, which is only logged here.
        int count = this.memoryToFileTask.writeIntoFile(file);
        LOGGER.debug("action=FLUSHED_FILE,count={}, path={}", count, file.getPath());
    }

    /**
     * Chooses the store when it reports ready to write; otherwise the buffered events are moved
     * into temp files instead.
     */
    void flush() {
        if (this.persistentRepository.isReadyToWrite()) {
            this.memoryToStoreTask.run();
        } else {
            this.memoryToFileTask.run();
        }
    }

    private void flushStore(ApplicationEventBatch batch) {
        // Files of the batch are written to disk before the store is tried, and files with no
        // events are skipped.
        batch.getFiles().forEach(f -> {
            if (f.count() > 0) {
                int count = this.memoryToFileTask.writeIntoFile(f);
                LOGGER.debug("action=SEND_FILE,count={}", count);
            }
        });
        // When the store is not ready, this method does nothing further with the batch after
        // writing its files.
        if (this.persistentRepository.isReadyToWrite()) {
            int count = this.memoryToStoreTask.writeIntoStore(batch);
            LOGGER.debug("action=FLUSHED_STORE,count={}", count);
        }
    }

    protected void registerImpl(IEvent e) {
        G5Preconditions.checkArgumentNotNull(e);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(EventPresenter.buildStringFromEvent(e));
        }
        // Both flags must be on for buffering; if the repository is closed or the collector is
        // disabled, the event is registered with the persistent repository at once.
        if (this.isEnabled.get() && eventCollector.isEnabled()) {
            this.eventCollector.push(e);
        } else {
            persistentRepository.register(e);
        }
    }

    public void importData(List<Map<String, Object>> eventProperties) {
        // A null or empty list is rejected here before reaching the store.
        G5Preconditions.checkIsNotNullOrEmpty(eventProperties);
        this.persistentRepository.importData(eventProperties);
    }

    public IEventsSearchResult getExportData(IEventsFilterExpression filter, FindOptions findOptions) {
        return this.persistentRepository.getExportData(filter, findOptions);
    }

    public IEventsSearchResult find(IEventsFilterExpression filter, FindOptions findOptions) {
        G5Preconditions.checkArgumentNotNull(findOptions);

        // A limit of 0 returns an empty result without querying the store.
        if (findOptions.limit() == 0) {
            return new EmptySearchResult();
        }

        return this.persistentRepository.find(filter, findOptions);
    }

    public void clear() {
        // Buffered events are pushed to the store first, so the clear that follows covers them
        // too.
        this.memoryToStoreTask.run();
        this.persistentRepository.clear();
    }

    public ISchemaInfo getSchemaInfo() {
        return this.persistentRepository.getSchemaInfo();
    }

    public void computeSchema() {
        this.persistentRepository.computeSchema();
    }

    public INoSqlStoreInfo getNoSqlConnectionInfo() {
        return this.persistentRepository.getNoSqlConnectionInfo();
    }

    public void shrink(ShrinkSettings filters) {
        this.persistentRepository.shrink(filters);
    }

    public void trim(LocalDate safePointDate) {
        this.persistentRepository.trim(safePointDate);
    }

    @Override
    public void close() {
        // The flag is cleared first, so events registered while close() drains the buffers go
        // straight to the persistent repository instead of the collector.
        isEnabled.set(false);
        this.scheduler.remove(this.config);
        if (this.persistentRepository.isReadyToWrite()) {
            this.memoryToStoreTask.run();
        } else {
            this.memoryToFileTask.run();
        }
    }

    public IParallelEventImporter getParallelImporter() {
        return persistentRepository.getParallelImporter();
    }

    public IParallelEventExporter getParallelExporter() {
        return persistentRepository.getParallelExporter();
    }

    @Override
    public String toString() {
        return "BatchingEventLogRepository{" +
            "name=" + this.config.getName() +
            '}';
    }
}
