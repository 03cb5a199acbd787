// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.interfaces;

import com.simba.support.exceptions.ErrorException;

/** Runs one prepared statement. */
public interface IQueryExecutor {
    void execute() throws ErrorException;

    /** The result of the last execute. */
    Object getResults();

    int getNumParams();

    /** Called from another thread while execute runs. */
    void cancelExecute() throws ErrorException;
}
