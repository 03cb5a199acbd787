// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.support;

/**
 * The host's logger: writes to stderr the levels at or above the one given ("DEBUG", "INFO",
 * "ERROR"); "OFF" writes nothing.
 */
public class DSILogger implements ILogger {
    private final int m_level;

    public DSILogger(String level) {
        m_level = java.util.Arrays.asList("DEBUG", "INFO", "ERROR", "OFF").indexOf(level.toUpperCase());
    }

    private void log(int level, String packageName, String className, String methodName, String message) {
        if (level >= m_level) {
            System.err.println(packageName + "." + className + "." + methodName + ": " + message);
        }
    }

    public void logDebug(String packageName, String className, String methodName, String message) {
        log(0, packageName, className, methodName, message);
    }

    public void logInfo(String packageName, String className, String methodName, String message) {
        log(1, packageName, className, methodName, message);
    }

    public void logError(String packageName, String className, String methodName, String message) {
        log(2, packageName, className, methodName, message);
    }

    public void logFunctionEntrance(String packageName, String className, String methodName) {
        log(0, packageName, className, methodName, "entered");
    }
}
