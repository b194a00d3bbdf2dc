// Stand-in for module com.e1c.g5rt.eventlog.embedded.xodus, which no registry serves.
package com.e1c.g5rt.eventlog.embedded.xodus;

import com.e1c.g5rt.datalayer.eapi.INoSqlStoreInfo;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.eventlog.common.IEventLogRepository;
import com.e1c.g5rt.eventlog.common.ISchemaInfo;

import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDate;

/**
 * Repository of the persistent store.
 */
public interface IXodusEventLogRepository extends IEventLogRepository {
    void importData(List<Map<String, Object>> eventProperties);

    IEventsSearchResult getExportData(IEventsFilterExpression filter, FindOptions findOptions);

    void clear();

    /**
     * @return the schema found by the last {@link #computeSchema()}
     */
    ISchemaInfo getSchemaInfo();

    void computeSchema();

    INoSqlStoreInfo getNoSqlConnectionInfo();

    /**
     * Removes the events the settings' filter matches.
     */
    void shrink(ShrinkSettings settings);

    /**
     * Removes the events whose time is before the start of that day (UTC).
     */
    void trim(LocalDate safePointDate);

    IParallelEventImporter getParallelImporter();

    IParallelEventExporter getParallelExporter();
}
