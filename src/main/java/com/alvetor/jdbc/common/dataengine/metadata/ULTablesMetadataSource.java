/*
 * Serves one metadata row per table, and reports each table as type TABLE with empty remarks. The
 * constructor loads the tables of one schema when a catalog or schema restriction is given, and
 * otherwise loads all tables. moveToNextRow walks that list, skips tables whose schema name does
 * not match the database given at construction, and sets the current table that getMetadata reads.
 * closeCursor makes the next move start over from the first table.
 */
package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ULTablesMetadataSource implements IMetadataSource {
	private ILogger m_logger;
	private boolean m_hasStartedFetch = false;
	private ArrayList <QTable> m_tables;
	private Iterator <QTable> m_tableIter;
	private QTable m_curTable;
    /**
     * When this is null or empty, no table is filtered out; otherwise moveToNextRow returns only
     * tables whose schema name equals it, ignoring case.
     */
    private String m_database;

	public ULTablesMetadataSource (Map<MetadataSourceColumnTag, String> restrictions, QInterface queryInterface, String database, ILogger logger) throws Exception {
		LogUtilities.logFunctionEntrance(logger, logger);
        String catalogName = restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
        String schemaName = restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
        // Either restriction alone is enough, so the schema built from both may carry a null or
        // empty part. GetTablesForSchema fills the list passed to it rather than returning one.
        if (ULCoreUtils.checkNotNullNotEmpty(catalogName) || ULCoreUtils.checkNotNullNotEmpty(schemaName)){
            QSchema schema = new QSchema(schemaName,catalogName);
            m_tables = new ArrayList<QTable>();
            queryInterface.GetTablesForSchema(schema, m_tables);			
        } else {
            m_tables = queryInterface.GetAllTables();
        }
		// The first move replaces this iterator; until then it is the one that hasMoreRows
		// consults.
		m_tableIter = m_tables.iterator();
		m_database = database;
		m_logger = logger;
	}

	@Override
	public void close() {
		LogUtilities.logFunctionEntrance(m_logger);
        try {
            // close only resets the fetch state, and it drops the ErrorException that closeCursor
            // declares.
            closeCursor();
        } catch (ErrorException e) {
        }
	}

	@Override
	public void closeCursor () throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
        m_hasStartedFetch = false;
	}

	@Override
	public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset,
			long maxSize, DataWrapper data) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);
		switch (columnTag) {
            case CATALOG_NAME: // CATALOG_NAME 
                return DSITypeUtilities.outputVarCharStringData(m_curTable.getCatalogName(), data, offset, maxSize);
			case SCHEMA_NAME: // Schema name 
	            return DSITypeUtilities.outputVarCharStringData(m_curTable.getSchemaName(), data, offset, maxSize);
			case TABLE_NAME: // table name 
				return DSITypeUtilities.outputVarCharStringData(m_curTable.getTableName() , data, offset, maxSize);
            case TABLE_TYPE: // TABLE_TYPE
	            return DSITypeUtilities.outputVarCharStringData("TABLE", data, offset, maxSize);
            case REMARKS: // REMARKS 
	            return DSITypeUtilities.outputVarCharStringData("", data, offset, maxSize);				
	        default:
	            // Any tag without its own case raises METADATA_COLUMN_NOT_FOUND, which names the
	            // tag.
	            throw ULDriver.s_ULMessages.createGeneralException(
	                ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
	                new String[]{columnTag.toString()});
		}
	}

	@Override
	public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
		// Counts the remaining tables before the database filter is applied, so it can return true
		// while moveToNextRow, finding no matching table, returns false.
		return m_tableIter.hasNext();
	}

	@Override
	public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        if (!m_hasStartedFetch) {
        	m_hasStartedFetch = true;
            m_tableIter = m_tables.iterator();
        }
        // Tables are skipped until one passes the database filter. For example, with database
        // "sales", a table in schema SALES is returned and a table in schema hr is passed over.
        while (m_tableIter.hasNext()) {
            m_curTable = m_tableIter.next();
            
            if (m_database == null || m_database.isEmpty() || m_curTable.getSchemaName().equalsIgnoreCase(m_database)) {
            	return true;
            }
        }
        return false;
	}
}
