/*
 * Holds no state; getRowCount always returns -1.
 */
package com.alvetor.jdbc.jdbc41.core;

/**
 * The result of a DDL or DML statement. The service does not report how many rows a command
 * changed, so the count is -1, unknown.
 */
public class QRowCountResult {

    public long getRowCount() {
        return -1;
    }
}
