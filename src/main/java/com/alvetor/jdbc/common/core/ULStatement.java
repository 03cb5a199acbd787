/*
 * Ties a statement to its connection: logging goes to the connection's logger, and each
 * createDataEngine call builds a new ULDataEngine over the connection's shared query interface.
 */
package com.alvetor.jdbc.common.core;

import com.alvetor.jdbc.common.dataengine.ULDataEngine;
import com.simba.dsi.core.interfaces.IStatement;
import com.simba.support.ILogger;

/**
 * A statement of a connection; its data engine runs through the connection's QInterface.
 */
public class ULStatement implements IStatement {

    private final ULConnection m_connection;

    public ULStatement(ULConnection connection) {
        m_connection = connection;
    }

    @Override
    public ILogger getLog() {
        return m_connection.getLog();
    }

    public ULDataEngine createDataEngine() {
        return new ULDataEngine(this, m_connection.getQueryInterface());
    }
}
