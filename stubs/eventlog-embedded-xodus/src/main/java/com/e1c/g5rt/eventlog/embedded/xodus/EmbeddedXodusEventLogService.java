// Stand-in for module com.e1c.g5rt.eventlog.embedded.xodus, which no registry serves.
package com.e1c.g5rt.eventlog.embedded.xodus;

import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The persistent store in the directory dbFile. It is opened on the init pool: until then it is not ready to write,
 * and the notificator hears when opening fails.
 */
public final class EmbeddedXodusEventLogService {
    private final XodusEventLogRepository repository;

    public EmbeddedXodusEventLogService(ScheduledExecutorService initPool, ExecutorService importExportPool,
                                        File dbFile, ITimeService timeService, IFailedLoadNotificator notificator) {
        repository = new XodusEventLogRepository(dbFile);
        initPool.execute(() -> {
            try {
                repository.open();
            } catch (Exception e) {
                notificator.onFailedLoad(e);
            }
        });
    }

    public IXodusEventLogRepository eventLogRepository() {
        return repository;
    }

    /**
     * Waits for the opening to end; later writes are no longer ready.
     */
    public void close() {
        repository.close();
    }
}
