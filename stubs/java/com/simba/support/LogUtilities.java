// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.support;

import java.util.Arrays;

public class LogUtilities {
    /** Logs the calling method's entrance with its arguments. */
    public static void logFunctionEntrance(ILogger logger, Object... args) {
        if (logger != null) {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            logger.logDebug("", caller.getClassName(), caller.getMethodName(), "entered " + Arrays.toString(args));
        }
    }
}
