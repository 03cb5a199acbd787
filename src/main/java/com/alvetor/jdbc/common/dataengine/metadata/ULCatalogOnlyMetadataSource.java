/*
 * Serves the catalog list as a one-column cursor. The constructor fetches every catalog name from
 * the query interface up front. moveToNextRow walks that list and getMetadata returns the current
 * name for CATALOG_NAME only. closeCursor clears the started flag, so the next moveToNextRow
 * starts again from the first catalog.
 */
package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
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

public class ULCatalogOnlyMetadataSource implements IMetadataSource {
    // Logger to use
    private ILogger m_logger;
    // whether fetching of rows has started
    private boolean m_hasStartedFetch = false;
    /**
     * Replaced with a fresh iterator on the first move after construction or after closeCursor.
     */
    private Iterator<String> m_catalogIter;
    private ArrayList<String> m_catalogs;
    /**
     * Null until the first successful moveToNextRow.
     */
    private String m_curCatalog;

    /**
     * Fetch failures propagate; the data engine wraps them as a general error.
     */
    public ULCatalogOnlyMetadataSource(QInterface queryInterface, ILogger logger) 
            throws InterruptedException, ParseException, ErrorException, IOException {
        LogUtilities.logFunctionEntrance(logger, logger);
        m_catalogs  = queryInterface.getCatalogs();
        m_catalogIter = m_catalogs.iterator();
        m_logger = logger;
    }

    /*
     * closes this cursor
     */
    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            // Any ErrorException from closing is swallowed, so close never throws.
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
                    m_curCatalog, dataWrapper, offset, maxLength);                                
        // Any other column raises METADATA_COLUMN_NOT_FOUND.
        default:
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                    new String[]{metadataColumn.toString()});
        }
    }

    //has more rows returns true if fetching has not started yet, then while catalogs remain
    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // With an empty list this still reports true before the first move; moveToNextRow then
        // returns false.
        return !m_hasStartedFetch || m_catalogIter.hasNext();
    }

    //move to next row advances to the next catalog
    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Restarting the iterator lets a closed cursor be read again from the start.
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
            m_catalogIter = m_catalogs.iterator();
        }
        if (m_catalogIter.hasNext()) {
            m_curCatalog = m_catalogIter.next();
            return true;
        }        
        return false;
    }
}
