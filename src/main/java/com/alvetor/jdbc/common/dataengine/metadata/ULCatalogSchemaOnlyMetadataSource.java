/*
 * Serves the schemas of one catalog as a two-column cursor. The constructor fetches the schemas
 * for the catalog named in the tags from the query interface up front. moveToNextRow walks that
 * list. getMetadata returns the tagged catalog name as the same value on every row, plus the
 * current schema's name. closeCursor clears the started flag so reading restarts from the first
 * schema.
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
import java.util.Map;

import org.json.simple.parser.ParseException;

/**
 * This is a UL implementation of the metadata source
 */
public class ULCatalogSchemaOnlyMetadataSource implements IMetadataSource {
    // Logger to use
    private ILogger m_logger;
    // whether fetching of rows has started
    private boolean m_hasStartedFetch = false;
    /**
     * Replaced with a fresh iterator on the first move after construction or after closeCursor.
     */
    private Iterator<QSchema> m_schemaIter;
    private ArrayList<QSchema> m_schemas;
    /**
     * Null until the first successful moveToNextRow, so SCHEMA_NAME cannot be read before it.
     */
    private QSchema m_curSchema;
    private String m_catalogName;


    /**
     * tags must not be null, since it is read here.
     */
    public ULCatalogSchemaOnlyMetadataSource(Map<MetadataSourceColumnTag, String> tags, QInterface queryInterface,
            String defaultDatabase, ILogger logger)  throws InterruptedException, ParseException, ErrorException, 
            IOException{
        LogUtilities.logFunctionEntrance(logger, logger);
        m_schemas  = queryInterface.getSchemasForCatalog(tags);
        m_schemaIter = m_schemas.iterator();
        // Null when the CATALOG_NAME tag is absent; that null is then returned for every row.
        m_catalogName = tags.get(MetadataSourceColumnTag.CATALOG_NAME);
        m_logger = logger;
    }

    /*
     * closes this cursor
     */
    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Any ErrorException from closing is swallowed, so close never throws.
        try {
            closeCursor();
        } catch (ErrorException ex) {
        }
    }

    @Override
    public void closeCursor() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        m_hasStartedFetch = false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag metadataColumn, long offset,
            long maxLength, DataWrapper dataWrapper) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, metadataColumn, offset, maxLength);
        switch( metadataColumn )
        {
        case CATALOG_NAME:
            // offset and maxLength are passed through so long names can be read in pieces.
            return DSITypeUtilities.outputVarCharStringData(
                    m_catalogName , dataWrapper, offset, maxLength);                                
        case SCHEMA_NAME:
            // Requires a prior successful moveToNextRow, since m_curSchema is dereferenced.
            return DSITypeUtilities.outputVarCharStringData(m_curSchema.getSchemaName(), dataWrapper, offset, maxLength);
        default:
            // Any other column raises METADATA_COLUMN_NOT_FOUND.
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                    new String[]{metadataColumn.toString()});
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        // With no schemas this still reports true once; the following moveToNextRow returns false.
        LogUtilities.logFunctionEntrance(m_logger);
        // True until the first moveToNextRow, then while schemas remain after the current one.
        return !m_hasStartedFetch || m_schemaIter.hasNext();
    }

    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Restarting the iterator lets a closed cursor be read again from the start.
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
            m_schemaIter = m_schemas.iterator();
        }
        if (m_schemaIter.hasNext()) {
            m_curSchema = m_schemaIter.next();
            return true;
        }        
        return false;
    }
}
