/*
 * Saves batches of events from the collector into JSON array files under a per-name directory, and
 * deletes those files once their batches are marked as sent. Each run first removes files that are
 * already sent, then takes the next batch and writes it. Batches written without error are kept in
 * savedFiles so that a later run can delete them. Writing locks on the batch object, and a batch
 * whose path is already set is skipped, so the same events are not written to disk a second time.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.g5rt.eventlog.clientapi.EventId;
import com.e1c.g5rt.eventlog.clientapi.EventName;
import com.e1c.g5rt.eventlog.clientapi.EventOperations;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.common.EventSerializer;
import com.e1c.g5rt.eventlog.embedded.batching.internal.json.EventIdSerializer;
import com.e1c.g5rt.eventlog.embedded.batching.internal.json.EventNameSerializer;
import com.e1c.g5rt.eventlog.embedded.batching.internal.json.EventOperationsSerializer;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that saves the events collected in memory to a file on disk.
 */
public final class MemoryToFileTransferTask implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(BatchingLogger.LOGGER_NAME);
	/**
	 * Shared mapper whose module writes EventId, EventName and EventOperations values as JSON
	 * strings through the serializers in the json package.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().registerModule(new SimpleModule()
			.addSerializer(EventId.class, new EventIdSerializer())
			.addSerializer(EventName.class, new EventNameSerializer())
			.addSerializer(EventOperations.class, new EventOperationsSerializer()));
	
	/**
	 * Batches already on disk stay here until their sent flag allows deleteAlreadySend to delete
	 * the file.
	 */
	private final LinkedList<FileWithEventsToSave> savedFiles = new LinkedList<>();

	private final IEventsCollector collector;
	private final Path path;

	public MemoryToFileTransferTask(Path path, IEventsCollector collector) {
		this.collector = collector;
		this.path = path;
	}

	@Override
	public synchronized void run() {

		LOGGER.trace("action=FileSaveTask_BEGIN");

		// Cleanup runs before the new write, so files whose batches have been sent are deleted on
		// the next run.
		deleteAlreadySend();
		
		FileWithEventsToSave file = collector.grabEventsForFile();
		int count = writeIntoFile(file);

		LOGGER.trace("action=FileSaveTask_END,count={},path={}", count, file.getPath());
	}

	/**
	 * Returns the number of events written, or 0 when the batch is empty, already has a path or
	 * fails to save. It can also be called directly with a batch, so it locks on that batch.
	 */
	int writeIntoFile(FileWithEventsToSave file) {

		synchronized (file) {
			// A non-null path means an earlier call already saved this batch, so it is not written
			// again.
			if (file.count() == 0 || file.getPath() != null) {
				return 0;
			}

			// Each batch's name picks the subdirectory under the base path, and the directory is
			// created on demand.
			Path appPath = path.resolve(file.getName());

			if (!Files.exists(appPath)) {
				try {
					Files.createDirectories(appPath);
				}
				catch (IOException e) {
					LOGGER.warn("action=FileSaveTask_CREATE_DIR_ERROR,path=" + appPath, e);
					return 0;
				}
			}

			try {
				int count = writeJsonToFileInLock(appPath, file);

				savedFiles.add(file);

				return count;
			}
			catch (IOException e) {
				LOGGER.warn("action=FileSaveTask_SAVE_ERROR,path=" + appPath, e);

				// disable collector, because of internal error
				collector.disable();

				return 0;
			}
		}
	}

	/**
	 * createFile throws if the target already exists, and that error reaches the caller, which
	 * then disables the collector. The count is read before the events are cleared.
	 */
	private int writeJsonToFileInLock(Path appPath, FileWithEventsToSave file) throws IOException {

		int bufferSize = 8 * 1024;

		Path filePath = Files.createFile(appPath.resolve(file.getFileName()));
		JsonFactory factory = OBJECT_MAPPER.getFactory();

		int count = file.count();

		try (
				OutputStream stream = Files.newOutputStream(
						filePath, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);

				Writer writer = new BufferedWriter(
						new OutputStreamWriter(stream, StandardCharsets.UTF_8),
						bufferSize);

				JsonGenerator jsonGenerator = factory.createGenerator(writer)
		) {
			// The generator must not close the writer, because the try-with-resources block closes
			// the writer and the stream itself.
			jsonGenerator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
			jsonGenerator.writeStartArray();

			for (IEvent event : file.getEvents()) {
				OBJECT_MAPPER.writeValue(jsonGenerator, EventSerializer.serialize(event.getProperties()));
			}

			jsonGenerator.writeEndArray();
		}

		// The path is set and the events are cleared only after all streams have closed without
		// error, so a failed write leaves the batch unsaved.
		file.setPath(filePath);
		file.clear();

		return count;
	}

	private void deleteAlreadySend() {

		// Walking backward means that removing an entry does not shift the indexes still to be
		// visited.
		for (int i = savedFiles.size() - 1; i >= 0; i--) {
			FileWithEventsToSave file = savedFiles.get(i);

			if (!file.isSend()) {
				continue;
			}

			Path filePath = file.getPath();

			try {
				if (Files.exists(filePath)) {
					Files.delete(filePath);
				}
				savedFiles.remove(file);
			}
			catch (NoSuchFileException ignore) {
				savedFiles.remove(file);
			}
			catch (IOException e) {
				// The entry stays in the list, so the delete is tried again on the next run.
				LOGGER.warn("action=FileSaveTask_DELETE_ERROR,path=" + filePath, e);
			}
		}
	}
}
