/*
 * Runs a statement's text through a QQuery and hands back the result object it was built with.
 * execute joins batch statements into one command and adds a Hive-dialect form for Arya. It maps
 * any I/O, parse or interrupt failure to a QUERY_FAILED error. cancelExecute asks the same QQuery
 * to cancel, and getResults returns the object given at construction, which ExecuteQuery receives.
 */
package com.alvetor.jdbc.common.dataengine;

import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QQuery;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.dsi.dataengine.interfaces.IQueryExecutor;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.List;

import org.json.simple.parser.ParseException;

/**
 * Runs a prepared statement, or a batch as one command. A statement prepared without direct
 * execution was issued already; executing it waits for it and reads its rows.
 */
public class ULQueryExecutor implements IQueryExecutor {

    /**
     * Put before an Arya statement to have the service run it as Hive: the form issued once when
     * Arya cannot parse the statement.
     */
    static final String HIVE_DIALECT_SETTING = "set arya.dialect=hive;\n";

    /**
     * Issues, waits for and cancels the command; execute and cancelExecute both use it.
     */
    private final QQuery m_queryObj;
    private final QInterface m_queryInterface;
    /**
     * Passed to ExecuteQuery and returned unchanged by getResults.
     */
    private final Object m_result;
    /**
     * Only the first entry runs unless this is a batch.
     */
    private final List<String> m_queries;
    private final int m_parameterCount;
    private final boolean m_isBatchExecute;
    private final boolean m_isDDLOrDMLQuery;
    private final ILogger m_log;

    public ULQueryExecutor(QQuery queryObj, QInterface queryInterface, Object result, List<String> queries,
                           int parameterCount, boolean isBatchExecute, boolean DDLOrDMLQuery, ILogger log) {
        m_queryObj = queryObj;
        m_queryInterface = queryInterface;
        m_result = result;
        m_queries = queries;
        m_parameterCount = parameterCount;
        m_isBatchExecute = isBatchExecute;
        m_isDDLOrDMLQuery = DDLOrDMLQuery;
        m_log = log;
    }

    @Override
    public void execute() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        // Batch entries are joined into one command with a semicolon and a newline, so "a" and "b"
        // become "a;" then "b" on the next line. A non-batch run with an empty list throws
        // IndexOutOfBoundsException.
        String query = m_isBatchExecute ? String.join(";\n", m_queries) : m_queries.get(0);
        // Only Arya gets the alternate text; every other type passes null.
        String hiveQuery = m_queryInterface.getInterfaceType() == QInterface.InterfaceType.Arya
                ? HIVE_DIALECT_SETTING + query : null;
        try {
            m_queryObj.ExecuteQuery(query, m_isDDLOrDMLQuery, m_result, hiveQuery);
        } catch (IOException | ParseException | InterruptedException e) {
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(),
                    new String[]{String.valueOf(m_queryObj.getQueryId()), m_queryInterface.getHost(), e.toString()});
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * A QResult for a query, a QRowCountResult for a DDL or DML statement.
     */
    @Override
    public Object getResults() {
        return m_result;
    }

    @Override
    public int getNumParams() {
        return m_parameterCount;
    }

    @Override
    public void cancelExecute() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        try {
            // Cancels whatever command the QQuery holds, and an I/O failure becomes a general
            // ErrorException with the cause attached.
            m_queryObj.CancelCurrentQuery();
        } catch (IOException e) {
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString());
            ex.initCause(e);
            throw ex;
        }
    }
}
