// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.interfaces;

import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.exceptions.ErrorException;

/** A cursor over the rows of one metadata call. */
public interface IMetadataSource {
    void close();

    void closeCursor() throws ErrorException;

    /** Puts the column's value of the current row into data; true when more of it remains. */
    boolean getMetadata(MetadataSourceColumnTag column, long offset, long maxLength, DataWrapper data) throws ErrorException;

    boolean hasMoreRows() throws ErrorException;

    boolean moveToNextRow();
}
