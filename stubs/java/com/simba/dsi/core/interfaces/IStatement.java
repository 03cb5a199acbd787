// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.core.interfaces;

import com.simba.support.ILogger;

/** The statement a data engine is built on. */
public interface IStatement {
    ILogger getLog();
}
