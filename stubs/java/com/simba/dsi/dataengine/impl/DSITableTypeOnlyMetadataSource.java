// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.impl;

import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

/** The table types: TABLE and VIEW, one row each, in TABLE_TYPE. */
public class DSITableTypeOnlyMetadataSource implements IMetadataSource {
    private static final String[] TABLE_TYPES = {"TABLE", "VIEW"};
    private int m_row = -1;

    public DSITableTypeOnlyMetadataSource(ILogger logger) {
    }

    public void close() {
    }

    public void closeCursor() {
        m_row = -1;
    }

    public boolean getMetadata(MetadataSourceColumnTag column, long offset, long maxLength, DataWrapper data) throws ErrorException {
        if (column != MetadataSourceColumnTag.TABLE_TYPE) {
            throw new ErrorException("No metadata column " + column);
        }
        return DSITypeUtilities.outputVarCharStringData(TABLE_TYPES[m_row], data, offset, maxLength);
    }

    public boolean hasMoreRows() {
        return m_row + 1 < TABLE_TYPES.length;
    }

    public boolean moveToNextRow() {
        return ++m_row < TABLE_TYPES.length;
    }
}
