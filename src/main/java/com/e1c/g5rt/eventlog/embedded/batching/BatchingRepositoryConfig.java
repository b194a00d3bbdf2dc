/*
 * Holds the settings of one batching repository: whether batching is on, the temp-file directory,
 * two save timings, the importance that forces immediate storage, the repository name and the
 * unsaved-event limit. Every field except the enabled flag is fixed at construction.
 */
package com.e1c.g5rt.eventlog.embedded.batching;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;

import java.nio.file.Path;

/**
 * Конфигурация буферизованного (с батчингом) репозитория журнала регистрации.
 */
public final class BatchingRepositoryConfig {
    /**
     * The only mutable field: disable() can switch it off, and no method switches it back on.
     */
    private boolean isEnabled;
    private final Path pathForTempFiles;
    private final int timeForSaveToFile;
    private final int timeToSaveInRegularStore;
    /**
     * ApplicationEventCollector maps CRITICAL, MAJOR, GENERAL and MINOR to 1 to 4 (null counts as
     * GENERAL). It sends to storage at once any event whose value is at most this one's, so MAJOR
     * sends CRITICAL and MAJOR events straight on.
     */
    private final EventImportance directImportance;
    private final String name;
    /**
     * Used as the collector capacity: with 1000, a temp file is written once 1001 events wait for
     * the file queue, and a store flush happens once more than 4000 wait for storage.
     */
    private final int maxUnsavedCount;

    public BatchingRepositoryConfig(boolean isEnabled, Path pathForTempFiles,
                                    int timeForSaveToFile, int timeToSaveInRegularStore,
                                    EventImportance directImportance, String name, int maxUnsavedCount) {
        this.isEnabled = isEnabled;
        this.pathForTempFiles = pathForTempFiles;
        this.timeForSaveToFile = timeForSaveToFile;
        this.timeToSaveInRegularStore = timeToSaveInRegularStore;
        this.directImportance = directImportance;
        this.name = name;
        this.maxUnsavedCount = maxUnsavedCount;
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    /**
     * BatchingEventLogRepository copies the flag into its own AtomicBoolean when it is built, so
     * disabling afterwards leaves that copy unchanged.
     */
    public void disable() {
        this.isEnabled = false;
    }

    public Path getPathForTempFiles() {
        return this.pathForTempFiles;
    }

    public int getTimeForSaveToFile() {
        return this.timeForSaveToFile;
    }

    public int getTimeToSaveInRegularStore() {
        return this.timeToSaveInRegularStore;
    }

    public EventImportance getDirectImportance() {
        return this.directImportance;
    }

    public String getName() {
        return this.name;
    }

    public int getMaxUnsavedCount() {
        return maxUnsavedCount;
    }
}
