// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.impl;

import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;

/** A metadata source without rows. */
public class DSIEmptyMetadataSource implements IMetadataSource {
    public DSIEmptyMetadataSource(ILogger logger) {
    }

    public void close() {
    }

    public void closeCursor() {
    }

    public boolean getMetadata(MetadataSourceColumnTag column, long offset, long maxLength, DataWrapper data) {
        data.setNull(0);
        return false;
    }

    public boolean hasMoreRows() {
        return false;
    }

    public boolean moveToNextRow() {
        return false;
    }
}
