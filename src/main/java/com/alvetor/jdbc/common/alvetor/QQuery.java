package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Tracks one query on a QInterface: its id, its status and whether it is issued directly by
 * execute calls.
 */
public class QQuery {

    public enum QueryStatus {
        Invalid,
        Running,
        Completed,
        Failed,
        Cancelled
    }

    /**
     * Stays -1 until setQueryId is called.
     */
    protected long m_queryId = -1;
    protected ILogger m_log;
    private boolean m_isDirectExecute = false;
    private QueryStatus m_queryStatus;
    private QInterface m_interface;

    /**
     * Creates a query bound to the given interface and logger.
     * @param qInterface
     * @param log
     */
    public QQuery(QInterface qInterface, ILogger log) {
        m_interface = qInterface;
        m_log = log;
    }


    /**
     * Used to enable/disable direct query execution
     * @param isDirectExecute
     */
    public void setDirectExecute(boolean isDirectExecute) {
        m_isDirectExecute = isDirectExecute;
    }

    /**
     * Returns true if direct query execution is enabled.
     * @return m_isDirectExecute
     */
    public boolean getDirectExecute() {
        return m_isDirectExecute;
    }


    /**
     * Used to fetch metadata for the query.
     * Issues the actual query and gets qlog, issuing it once more if a retry is requested.
     * @param query
     * @param DDLOrDMLQuery
     * @param result
     * @throws ParseException
     * @throws IOException
     * @throws ErrorException
     */
    public void GetQueryMetadata(String query, boolean DDLOrDMLQuery, Object result) throws ParseException, IOException, ErrorException {
        // The first issue starts with retry true; the second passes false, so the command is
        // issued at most twice.
        boolean retry = issueQueryAndGetQlog(query, DDLOrDMLQuery, result, true);
        if(retry) {
            issueQueryAndGetQlog(query, DDLOrDMLQuery, result, false);
        }
    }

    /**
     * Used to execute a streaming query: waits for the query to finish and lists
     * the result files on background threads.
     * @param query
     * @param DDLorDMLQuery
     * @param result
     * @param hiveQuery
     * @throws ParseException
     * @throws ErrorException
     * @throws IOException
     */
    public void ExecuteStreamingQuery(String query, boolean DDLorDMLQuery, Object result, final String hiveQuery) throws ParseException, ErrorException, IOException {
        if (!DDLorDMLQuery) {
            if(m_isDirectExecute) {
                // In direct mode the qlog is read on the caller thread before either worker
                // starts, and only for queries that are not DDL or DML.
                m_interface.GetQlog(m_queryId, this, (QResult) result, true);
            }
        }

        // Local classes so the workers can reach QQuery.this, m_queryId and the final hiveQuery.
        class WaitForQueryToFinish implements Runnable {

            public Object result;
            boolean DDLorDMLQuery;

            public WaitForQueryToFinish(Object result, boolean DDLorDMLQuery) {
                this.result = result;
                this.DDLorDMLQuery = DDLorDMLQuery;
            }
            public void run() {
                try {
                    m_interface.WaitForQueryToFinish(m_queryId, QQuery.this, DDLorDMLQuery, result, hiveQuery);
                    setQueryStatus(getQueryStatus());
                    m_log.logInfo("AlvetorJDBC", "QQuery", "ExecuteStreamingQuery", "Exiting Polling Thread");
                }
                catch(ErrorException | IOException | ParseException | InterruptedException e) {
                    m_log.logError("AlvetorJDBC", "QQuery", "ExecuteStreamingQuery", "Exception:" + e.getMessage());
                }
            }
        }
        Thread waitForQueryToFinishThread = new Thread(new WaitForQueryToFinish(result, DDLorDMLQuery));


        class ListResultFiles implements Runnable {

            public Object result;

            public ListResultFiles(Object result) {
                this.result = result;
            }
            public void run() {
                try {
                    JSONArray resultLocations = m_interface.getCloudStorageClient().getResultLocations();
                    m_interface.getCloudStorageClient().waitForQueryToFinishAndFetchResultsHelper((QResult)result, QQuery.this, resultLocations, m_log);
                    ((QResult)result).setFileListingStatus(true);
                    m_log.logInfo("AlvetorJDBC", "QQuery", "ExecuteStreamingQuery", "Exiting Listing Thread");
                }
                catch(IOException | ErrorException e) {
                	m_log.logError("AlvetorJDBC", "QQuery", "ExecuteStreamingQuery", "Exception " + e.getMessage());
                    ((QResult)result).setFileListingStatus(true);
                }
            }
        }
        // Always built, but started only for queries that are not DDL or DML.
        Thread listResultFilesThread = new Thread(new ListResultFiles(result));

        waitForQueryToFinishThread.start();
        // The method returns right after starting the threads, without waiting for them.
        if(!DDLorDMLQuery) {
            listResultFilesThread.start();
        }
    }

    /**
     * Used to execute a query, streaming or non-streaming.
     * @param query
     * @param DDLorDMLQuery
     * @param result
     * @param hiveQuery
     * @throws ErrorException
     * @throws IOException
     * @throws ParseException
     */
    public void ExecuteQuery(String query, boolean DDLorDMLQuery, Object result, String hiveQuery) throws ErrorException, IOException, ParseException, InterruptedException {
        if(m_isDirectExecute) {
            m_interface.IssueCommandAndFetchQueryId(query, this, false, DDLorDMLQuery);
        }
        // A cancel that arrived before this point is kept rather than overwritten with Running.
        synchronized (this) {
            if(m_queryStatus != QueryStatus.Cancelled) {
                m_queryStatus = QueryStatus.Running;
            }
        }

        // The result is cast to QResult only here, so DDL and DML calls may pass another type.
        if (!DDLorDMLQuery) {
            ((QResult) result).setStreamingStatus(m_interface.isStreamingEnabled());
        }

        if(m_interface.isStreamingEnabled()) {
            // Returns before the query finishes; the polling thread finishes the work.
            ExecuteStreamingQuery(query, DDLorDMLQuery, result, hiveQuery);
        }
        else {
            // Blocks the caller until the query finishes.
            m_interface.WaitForQueryToFinish(m_queryId, this, DDLorDMLQuery, result, hiveQuery);
            m_queryStatus = QueryStatus.Completed;
        }
    }

    /**
     * Fetch Metadata from qlog.
     * Populates QResult
     * @param qlog
     * @param result
     */
    public void InitializeMetadata(JSONObject qlog, QResult result) throws ErrorException, ParseException {
        // A null qlog is an error, but a qlog without a schema key returns quietly and adds no
        // columns.
        if(qlog == null) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.EMPTY_QLOG.name());
        }
        m_log.logInfo("AlvetorJDBC", "Interface", "InitializeMetadata", " qlog: " + qlog);
        if(qlog.get("QBOL-QUERY-SCHEMA") == null) {
            m_log.logInfo("AlvetorJDBC","Interface", "InitializeMetadata", "Received empty qlog for query id " + m_queryId);
            return;
        }
        JSONArray schemaArray = m_interface.parseQlog((JSONObject)qlog.get("QBOL-QUERY-SCHEMA"));
        Iterator iter = schemaArray.iterator();
        
        // Columns are added in the order of the parsed schema array.
        while (iter.hasNext()) {
            JSONObject col = (JSONObject) iter.next();
            result.addColumn((String)col.get("ColumnName"), (String)col.get("ColumnType"), m_interface);
        }
    }

    /**
     * Cancel query
     * @throws IOException
     * @throws ErrorException
     */
    public void CancelCurrentQuery() throws IOException, ErrorException {
        m_interface.CancelQuery(m_queryId);
        // Set only after CancelQuery returns; if it throws, the status is left as it was.
        setQueryStatus(QueryStatus.Cancelled);
    }

    /**
     * Utility to convert string to QueryStatus.
     * @param status
     * @return qStatus
     */
    public static QueryStatus getStatusFromString(String status) {
        QueryStatus qStatus = QueryStatus.Invalid;
        switch (status.toLowerCase()) {
            case "done":
                qStatus = QueryStatus.Completed;
                break;
            case "running":
                qStatus = QueryStatus.Running;
                break;
            case "error":
                qStatus = QueryStatus.Failed;
                break;
            case "cancelled":
                qStatus = QueryStatus.Cancelled;
                break;
        }
        return qStatus;
    }


    /**
     * Synchronized because the polling thread and the caller both use the status.
     */
    public synchronized QueryStatus getQueryStatus() {
        return m_queryStatus;

    }

    public synchronized void setQueryStatus(QueryStatus queryStatus) {
        m_queryStatus = queryStatus;
    }

    public void setQueryId(long queryId) {
        m_queryId = queryId;
    }

    public long getQueryId() {
        return m_queryId;
    }

    /**
     * Issue a query and fetch a query id.
     * For queries that are not DDL or DML, get the qlog and parse the result
     * @param query
     * @param DDLOrDMLQuery
     * @param result
     * @param retry
     * @return retry
     * @throws ParseException
     * @throws IOException
     * @throws ErrorException
     */
    private boolean issueQueryAndGetQlog(String query, boolean DDLOrDMLQuery, Object result, boolean retry) throws ParseException, IOException, ErrorException {
        m_interface.IssueCommandAndFetchQueryId(query, this, true, DDLOrDMLQuery);
        // Unlike ExecuteQuery, this sets Running whatever the earlier status was.
        m_queryStatus = QueryStatus.Running;
        if(!DDLOrDMLQuery) {
            // Only queries that are not DDL or DML read the qlog; for the rest the retry value
            // passed in is returned unchanged.
            retry = m_interface.GetQlog(m_queryId, this, (QResult)result, retry);
        }
        return retry;
    }
}
