/*
 * Moves the next batch of events from the collector into the repository once the repository
 * reports that it can accept writes. Before inserting, every file of the batch that has no path
 * yet is passed to flushToFile, so its events are on disk first. A successful bulk insert confirms
 * the batch. A false result or any exception hands the batch back to the collector for a later
 * attempt.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.common.IEventLogRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that writes the batch of events collected in memory into the persistent store.
 */
public final class MemoryToStoreTransferTask implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(BatchingLogger.LOGGER_NAME);

	private final IEventLogRepository repository;
	private final IEventsCollector collector;
	
	/**
	 * Save in memory stored events to file storage
	 */
	private final Consumer<FileWithEventsToSave> flushToFile;

	public MemoryToStoreTransferTask(
			IEventLogRepository repository,
			IEventsCollector collector,
			Consumer<FileWithEventsToSave> flushToFile) {
		
		this.repository = repository;
		this.collector = collector;
		this.flushToFile = flushToFile;
	}

	@Override
	public synchronized void run() {

		LOGGER.debug("action=SendTask_BEGIN");

		if (!repository.isReadyToWrite()) {
			LOGGER.debug("action=SendTask_STORE_NOT_READY,store={}", repository);
			return;
		}

		ApplicationEventBatch batch = collector.grabEventsForStorage();

		// This compares identity with the collector's shared empty sentinel, not contents.
		if (batch == ApplicationEventCollector.EMPTY_BATCH) {
			return;
		}

		// Flush files of the batch not yet saved to file storage
		batch.getFiles().stream()
			.filter(f -> f != ApplicationEventCollector.EMPTY_FILE && f.getPath() == null)
			.forEach(f -> flushToFile.accept(f));

		int count = writeIntoStore(batch);

		LOGGER.debug("action=SendTask_STORE_END,eventCount={},store={}", count, repository);
	}

	/**
	 * Returns how many events were sent, or 0 when the batch has no events or the repository
	 * throws.
	 */
	int writeIntoStore(ApplicationEventBatch batch) {

		if (batch.getEvents().isEmpty()) {
			return 0;
		}

		List<Map<String, Object>> eventProperties = new ArrayList<>(batch.getEvents().size());

		for (IEvent event : batch.getEvents()) {
			eventProperties.add(event.getProperties());
		}

		try {
			if (repository.bulkInsert(eventProperties)) {
				// The size that confirm returns is used only for logging.
				int size = batch.confirm();
				LOGGER.debug("action=SendTask_BULK_INSERT_COMPLETED,eventCount={},store={}", size, repository);
			}
			else {
				collector.returnBatch(batch);
				LOGGER.debug("action=SendTask_BULK_INSERT_UNCOMPLETED,store={}", repository);
			}
		}
		catch (Exception e) {
			// Any failure in the repository is logged at debug level, and the whole batch goes
			// back to the collector.
			LOGGER.debug("Repository error", e);
			collector.returnBatch(batch);
			return 0;
		}

		return eventProperties.size();
	}
}
