// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.support;

public interface ILogger {
    void logDebug(String packageName, String className, String methodName, String message);

    void logInfo(String packageName, String className, String methodName, String message);

    void logError(String packageName, String className, String methodName, String message);

    void logFunctionEntrance(String packageName, String className, String methodName);
}
