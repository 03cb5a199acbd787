/*
 * Serves one metadata row per schema that the query interface returns, and reports only the schema
 * name. The constructor loads the schema list once. moveToNextRow walks that list and sets the
 * current schema that getMetadata reads, and closeCursor makes the next move start again from the
 * first schema.
 */
package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.parser.ParseException;

public class ULSchemaOnlyMetadataSource implements IMetadataSource {
	private ILogger m_logger;
	/**
	 * Stays false until the first move and becomes false again after closeCursor; while it is
	 * false, the next move replaces the iterator with a fresh one over m_schemas.
	 */
	private boolean m_hasStartedFetch = false;
	private Iterator <QSchema> m_schemaIter;
	private ArrayList <QSchema> m_schemas;
	private QSchema m_curSchema;
    private String m_database;

	public ULSchemaOnlyMetadataSource (QInterface queryInterface, String database, ILogger logger) throws InterruptedException, ErrorException, ParseException, IOException {
		LogUtilities.logFunctionEntrance(logger, logger);
		m_database = database;
		m_schemas = queryInterface.GetSchemas();
		m_schemaIter = m_schemas.iterator();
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
		// m_curSchema is set by moveToNextRow, so a successful move must come first.
		if (columnTag == MetadataSourceColumnTag.SCHEMA_NAME ){ // Schema Name 
			return DSITypeUtilities.outputVarCharStringData(m_curSchema.getSchemaName() , data, offset, maxSize);
		}
		// Any tag other than SCHEMA_NAME raises METADATA_COLUMN_NOT_FOUND, which names the tag.
		throw ULDriver.s_ULMessages.createGeneralException(
                ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                new String[]{columnTag.toString()});
	}

	@Override
	public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Before the first move this returns true without looking at the list, so with no schemas
        // the caller learns the result is empty only when moveToNextRow returns false.
        return !m_hasStartedFetch || m_schemaIter.hasNext();
	}

	@Override
	public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
            m_schemaIter = m_schemas.iterator();
        }
        if (m_schemaIter.hasNext()){
            m_curSchema = m_schemaIter.next();
            return true;
        }
        return false;
	}
}
