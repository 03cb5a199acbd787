/*
 * Submits queries to a command REST service, polls each command until it reaches a final status,
 * and hands the results to a QResult. Results come either from the inline response text or through
 * a cloud storage client chosen at construction from the provider the account reports. Catalog
 * metadata is also read here: schemas come from one listing call, and tables with their columns
 * come from numbered pages fetched concurrently in batches of 100. The usual call order is
 * IssueCommandAndFetchQueryId, which stores the command id on the QQuery, then
 * WaitForQueryToFinish or GetQlog with that id. MakeQueryString shapes the posted body, and the
 * value in m_interfaceType switches a Spark retry path and an Arya fallback.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.exceptions.OperationCanceledException;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class QInterface {

    /**
     * Engine kinds. Within this class only Spark (in GetQlog) and Arya (in WaitForQueryToFinish)
     * change behaviour.
     */
    public enum InterfaceType {
        Hive,
        Presto,
        Spark,
        Arya
    }

    public InterfaceType getInterfaceType() {
        return m_interfaceType;
    }

    /**
     * Passed unchanged to every QUtilities request and to the storage client's initClient.
     */
    private Map<String,String> m_proxySettings;

    protected ILogger m_log;

    /**
     * Relative endpoint that IssueCommandAndFetchQueryId posts new commands to; SetBaseUrl builds
     * it with the label appended.
     */
    private String m_baseUrl;

    private boolean m_isStreamingEnabled;
    private String m_host;
    private String m_apiToken;
    private String m_label;

    /**
     * Read by getInterfaceType, GetQlog and WaitForQueryToFinish; the code here reads it but never
     * assigns it.
     */
    protected InterfaceType m_interfaceType;

    /**
     * Only stored here and exposed through getChunkSize.
     */
    private int m_chunkSize;

    /**
     * When non-empty, GetSchemas requires a schema with this name, compared without regard to
     * case.
     */
    protected String m_database;

    /**
     * Number of extra attempts after the first in GetQueryStatusWithResult and GetResultLocation,
     * so each makes at most 6 requests.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Shared result of the paged table fetch. Page tasks append to it while holding its own
     * monitor, and GetAllTables returns this same list rather than a copy.
     */
    protected final ArrayList<QTable> m_tables;
    /**
     * Becomes true once a page has come back empty and every slot up to that page's slot has
     * finished. After that, GetAllTables skips fetching and returns m_tables as already filled.
     */
    protected AtomicBoolean m_schemasRead;

    /**
     * Cache filled by GetSchemas. It is fetched again only while it is still empty.
     */
    protected ArrayList<QSchema> m_schemas;
    protected ArrayList<String> m_catalogs;

    /**
     * Monitor that GetAllTables waits on and page tasks notify; a failing task also sets
     * m_metadataExceptionOccurred while holding it.
     */
    private final Object m_metadataWait = new Object();

    /**
     * Chosen in the constructor from the detected provider; it stays null when the host is null.
     */
    private QCloudStorageClient m_client;

    /**
     * When true, status polling uses the plain command URI, inline results are not used, and the
     * result location comes from a separate results?inline=false request.
     */
    public boolean m_forceInlineFalse = false;

    /**
     * Only stored here from the constructor argument.
     */
    public boolean m_skipParsing = false;

    /**
     * Set by a page task whose request or parse failed; the waiting GetAllTables caller then stops
     * the pool and throws.
     */
    protected boolean m_metadataExceptionOccurred = false;


    public QCloudStorageClient getCloudStorageClient() {
        return m_client;
    }

    public boolean isStreamingEnabled() {
        return m_isStreamingEnabled;
    }

    public String getHost() {
        return m_host;
    }

    public int getChunkSize() {
        return m_chunkSize;
    }

    /**
     * Multiline and case-insensitive. The first alternative captures text from a line starting
     * "query <id> failed:" up to, but not including, "Time taken:". The second captures from a
     * line starting "failed:" up to a fixed path marker. extractErrorFromLog uses only the first
     * match.
     */
    public static final Pattern errorPattern = Pattern.compile("(?im)^query( +)([0-9_a-z]+)( +)failed:.*(\\n.*)+(?=Time taken:)|^failed:.*(\\n.*)+(?=/media/ephemeral0)");


    /**
     * Besides storing settings, this makes a network request to detect the storage provider and
     * initializes the matching storage client. Either step can throw, and then construction fails.
     */
    public QInterface(String hostName, String apiToken, String label, String database, int chunkSize,
                      Map<String, String> proxySettings, ILogger log, boolean enableStreaming,
                      boolean isForceInlineFalse, boolean isSkipParsing) throws ParseException, IOException, ErrorException
    {

        //initialize metadata collections
        m_tables = new ArrayList<QTable>();
        // The collections are created before the null-host check, so an instance built without a
        // host still has empty, usable lists.
        m_schemasRead = new AtomicBoolean(false);
        m_schemas = new ArrayList<QSchema>();
        m_catalogs = new ArrayList<>();
        m_host = hostName;
        m_forceInlineFalse = isForceInlineFalse;
        m_isStreamingEnabled = enableStreaming;
        m_skipParsing = isSkipParsing;

        // With a null host the constructor stops here: the token, label, database, logger, proxy
        // settings and storage client all stay unset, and no request is made.
        if(m_host == null) {
            return;
        }

        // API paths are relative and appended to the host, so a trailing slash is ensured; for
        // example, a host "h" becomes "h/".
        if (!m_host.endsWith("/")) {
            m_host += "/";
        }
        m_apiToken = apiToken;
        m_label = label;
        m_database = database;
        m_chunkSize = chunkSize;
        m_log = log;
        m_proxySettings = proxySettings;

        // m_label must already be assigned, because SetBaseUrl reads it when it builds the command
        // endpoint.
        SetBaseUrl("api/v1.2/commands?command_source=ODBC");

        //Get cloudStorageClient
        switch (detectCloudStorageProvider(m_host, apiToken, log))
        {
            // The provider string from the about endpoint picks the storage client. Any other
            // value, including the empty string detectCloudStorageProvider returns for a
            // non-object response, throws UnsupportedCloudStorageType.
            case "aws":
                m_client = new QAWSStorageClient();
                break;
            case "azure":
                m_client = new QAzureStorageClient();
                break;
            case "gcp":
                m_client = new QGoogleCloudStorageClient();
                break;
            case "oracle_bmc":
                m_client = new QBMCStorageClient();
                break;
            default:
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.UnsupportedCloudStorageType.name());
        }
        // Initialize base cloud storage settings
        m_client.initClient(m_host, m_apiToken, m_log, m_proxySettings);

    }

    /**
     * Appends the label only when it is non-empty. For example, label "dev" turns the base into
     * "api/v1.2/commands?command_source=ODBC&label=dev".
     */
    protected void SetBaseUrl(String baseUrl)
    {
        m_baseUrl = baseUrl;
        if (m_label != null && !m_label.isEmpty()) {
            m_baseUrl += "&label=" + m_label;
        }

    }

    public abstract boolean isPrestoTypeInterface();

    /**
     * Returns the m_catalogs list itself, so callers see any later changes to it.
     */
    public ArrayList<String> getCatalogs() throws ErrorException, IOException, ParseException, InterruptedException {

        return m_catalogs;
    }

    /**
     * The objectProperties argument is not used; this returns every schema that GetSchemas lists.
     */
    public ArrayList<QSchema> getSchemasForCatalog(Map<MetadataSourceColumnTag,String> objectProperties) throws ErrorException, IOException, ParseException, InterruptedException {

        return GetSchemas();
    }

    /**
     * The table argument is not used; this returns the full table list from GetAllTables, with
     * columns included.
     */
    public ArrayList<QTable> GetColumnsForTable(QTable table) throws InterruptedException, ErrorException, ParseException, IOException {

        return GetAllTables();
    }

    /**
     * Columns come with each table from the paged describe fetch, so no separate column request is
     * made.
     */
    public ArrayList<QTable> GetAllColumns() throws IOException, ParseException, ErrorException, InterruptedException {

        //Fetch tables and their info
        return GetAllTables();
    }

    //Function to get all tables within ALL Schemas - schema in tables indicates they belong to it
    public ArrayList<QTable> GetAllTables() throws IOException, ParseException, ErrorException, InterruptedException {

        // The paged fetch runs only while m_schemasRead is false. Each pass of the outer loop
        // submits 100 page tasks to the pool and waits; the loop ends once a page comes back
        // empty, or throws when a task fails.
        if(!m_schemasRead.get()) {

            // A new pool of 10 threads is created on each call that fetches, so up to 10 pages are
            // requested at once.
            final ExecutorService executorService = Executors.newFixedThreadPool(10);
            // The page number is appended to this path, so the first task asks for
            // "...per_page=100&page=1".
            String api = "api/v1.2/hive?describe=true&per_page=100&page=";
            int pageNo = 1;
            final int batchSize = 100;
            // Holds the lowest batch slot id (0..99) that returned an empty page, or -1 while none
            // has.
            final AtomicInteger emptyResponseId = new AtomicInteger(-1);


            while (true) {
                // Each batch gets a fresh BitSet, so the finished bits describe only the current
                // 100 pages. emptyResponseId is shared across all batches.
                final BitSet finished = new BitSet(batchSize);
                for (int i = 0; i < batchSize; ++i) {


                    // Local class, so each task reaches the outer instance's host, token, proxy
                    // settings, logger and m_tables directly.
                    class MetadataThread implements Runnable {

                        String api;
                        final BitSet finished;
                        int id;
                        int pageNo;

                        final AtomicInteger emptyResponseId;

                        public MetadataThread(String api, final BitSet finished, int id, int pageNo, AtomicInteger emptyResponseId) {
                            this.api = api;
                            this.finished = finished;
                            this.id = id;
                            this.pageNo = pageNo;
                            this.emptyResponseId = emptyResponseId;
                        }

                        /**
                         * Fetches one page, adds its tables to m_tables, and then checks whether
                         * its completion is the one that should wake the waiting caller.
                         */
                        public void run() {
                            int emptyId = this.emptyResponseId.get();
                            // Once an empty id has been recorded below this task's slot, the task
                            // sets its finished bit and returns without making a request.
                            if(emptyId != -1 && emptyId < id) {
                                synchronized (this.finished) {
                                    this.finished.set(id);
                                }
                                return;
                            }

                            ArrayList<QTable> tables = new ArrayList<QTable>();
                            try {
                                long startTime = System.nanoTime();
                                // Failures here and in parsing or HandleError are caught at the
                                // end of run and turned into the shared failure flag.
                                final String response = QUtilities.get(this.api, QInterface.this.m_host, QInterface.this.m_apiToken, m_proxySettings);
                                long getTime = System.nanoTime();
                                m_log.logDebug("Alvetor", "Interface", "run", "Id " + pageNo + " get time" + (getTime - startTime));

                                JSONParser parser = new JSONParser();
                                Object resultObject = parser.parse(response);
                                long parseTime = System.nanoTime();
                                m_log.logDebug("Alvetor", "Interface", "run", "Id " + pageNo + " parse time " + (parseTime - getTime));
                                // HandleError inspects the parsed response before any field is
                                // read, so an error reply goes to the failure path instead of
                                // being parsed as tables.
                                QUtilities.HandleError(resultObject, m_log);

                                if (resultObject instanceof JSONObject) {
                                    JSONObject responseObject = (JSONObject) resultObject;
                                    JSONObject schemasObject = (JSONObject) responseObject.get("schemas");
                                    // A page counts as data only when it has a non-empty "schemas"
                                    // object; otherwise control falls to the empty-page handling
                                    // further down.
                                    if (schemasObject != null && schemasObject.size() != 0) {
                                        Iterator schemaIter = schemasObject.keySet().iterator();

                                        while (schemaIter.hasNext()) {
                                            String schemaName = (String) schemaIter.next();
                                            JSONArray tablesObject = (JSONArray) schemasObject.get(schemaName);

                                            Iterator tableIter = tablesObject.iterator();
                                            while (tableIter.hasNext()) {
                                                JSONObject tableObject = (JSONObject) tableIter.next();
                                                Iterator tableKeySetIter = tableObject.keySet().iterator();

                                                // Each table entry is an object whose first key is
                                                // taken as the table name, and that key's value
                                                // holds the "columns" array.
                                                String tableName = (String) tableKeySetIter.next();
                                                QTable table = new QTable(schemaName, tableName, "");

                                                JSONObject columnObject = (JSONObject) tableObject.get(tableName);

                                                JSONArray columns = (JSONArray) columnObject.get("columns");
                                                // Tables whose columns are missing or empty are
                                                // skipped, whereas GetTablesForSchema keeps a table
                                                // whose columns array is empty.
                                                if (columns == null || columns.size() == 0) {
                                                    continue;
                                                }

                                                table.setNoOfColumns(columns.size());

                                                Iterator colIter = columns.iterator();

                                                while (colIter.hasNext()) {
                                                    JSONObject colObj = (JSONObject) colIter.next();
                                                    String colName = (String) colObj.get("name");
                                                    String colType = (String) colObj.get("type");

                                                    table.AddColumn(colName, colType);
                                                }
                                                tables.add(table);
                                            }
                                        }
                                        long endTime = System.nanoTime();
                                        m_log.logDebug("Alvetor", "Interface","run", "Id "+ pageNo + " end time " + (endTime - parseTime));


                                        // Holding m_tables serializes the add and the completion
                                        // check across tasks that reach this point, so two tasks
                                        // cannot both decide they finished the set.
                                        synchronized (m_tables) {
                                            m_tables.addAll(tables);
                                            m_log.logDebug("Alvetor", "Interface","run", "Id "+ pageNo + " add time " + (System.nanoTime() - endTime));
                                            synchronized (this.finished) {
                                                this.finished.set(id);
                                            }
                                            // Read after setting this task's bit, so that a lower
                                            // empty slot recorded meanwhile by another task is
                                            // taken into account.
                                            int minEmptyId = this.emptyResponseId.get();

                                            synchronized (this.finished) {
                                                // The task that completes the set flips
                                                // m_schemasRead. When an empty page is known, every
                                                // slot from 0 up to and including the lowest empty
                                                // id must be set. Without one, only a full batch
                                                // wakes the caller, to submit the next batch.
                                                if(minEmptyId != -1) {
                                                    for(int i=0; i<=minEmptyId; ++i) {
                                                        if(!finished.get(i)) {
                                                            return;
                                                        }
                                                    }
                                                } else if(this.finished.cardinality() != batchSize) {
                                                    return;
                                                }
                                            }
                                            // Without a known empty page, a full batch still
                                            // notifies but m_schemasRead stays false, so the
                                            // caller sees the batch done and submits the next 100
                                            // pages.
                                            if(minEmptyId != -1) {
                                                m_schemasRead.set(true);
                                            }

                                            synchronized (m_metadataWait) {
                                                m_metadataWait.notify();
                                            }
                                        }
                                        return;
                                    }

                                    // Empty page: remember the lowest empty page id
                                    synchronized (this.finished) {
                                        this.finished.set(id);
                                    }
                                    // Keeps the lowest empty slot. For example, with 40 recorded,
                                    // an empty reply in slot 12 lowers it to 12, while a later
                                    // empty reply in slot 57 leaves it at 12.
                                    int minEmptyId;
                                    synchronized (this.emptyResponseId) {
                                        int empty = this.emptyResponseId.get();
                                        if (empty != -1 && id < empty) {
                                            this.emptyResponseId.set(id);
                                            minEmptyId = id;
                                        } else if (empty == -1) {
                                            this.emptyResponseId.set(id);
                                            minEmptyId = id;
                                        } else {
                                            minEmptyId = this.emptyResponseId.get();
                                        }
                                    }

                                    // With minEmptyId 12, slots 0 through 12 must all be set
                                    // before the fetch is marked read; a higher slot still in
                                    // flight does not block this.
                                    synchronized (this.finished) {
                                        for(int i=0; i<=minEmptyId; ++i) {
                                            if(!finished.get(i)) {
                                                return;
                                            }
                                        }
                                    }
                                    m_schemasRead.set(true);

                                    synchronized (m_metadataWait) {
                                        m_metadataWait.notify();
                                    }
                                    return;
                                }
                                // A response that is not a JSON object only ends this task.
                                return;

                            } catch (ErrorException | ParseException | IOException e) {
                                // The waiting caller is woken to report the failure. Checked
                                // failures leave the task as an unchecked exception because
                                // Runnable.run cannot throw checked ones.
                                synchronized (m_metadataWait) {
                                    m_metadataExceptionOccurred = true;
                                    m_metadataWait.notify();
                                }
                                // The exception carries only the message text; by this point the
                                // waiting caller has already been told through the flag.
                                throw new RuntimeException(e.getMessage());
                            }

                        }
                    }

                    // id is the task's slot 0..99 in this batch's BitSet, while pageNo is the
                    // page number counted across batches. For example, the first task of the
                    // second batch has id 0 and requests page 101.
                    MetadataThread metadataThread = new MetadataThread(api + pageNo, finished, i, pageNo, emptyResponseId);
                    executorService.execute(metadataThread);
                    ++pageNo;
                }

                // Set only when an empty page ends the fetch; it tells the outer loop to stop
                // submitting batches.
                boolean metadataFetchCompleted = false;
                try {
                    boolean allCompleted;
                    do {
                        synchronized (m_metadataWait) {
                            // The flags and the batch are checked before and after each wait, so a
                            // notify sent before this thread starts waiting is not missed, and
                            // spurious wakeups are absorbed.
                            while (!m_schemasRead.get() && !m_metadataExceptionOccurred) {
                                synchronized (finished) {
                                    if (finished.cardinality() == batchSize) {
                                        break;
                                    }
                                }
                                // wait releases m_metadataWait, so page tasks can take it to
                                // notify.
                                m_metadataWait.wait();
                            }
                        }
                        // A failed page fails the fetch and drops the queued tasks. Otherwise seeing
                        // an empty page is the only way the fetch finishes. The pool is then shut
                        // down: queued tasks still run, but no new ones are accepted.
                        if(m_metadataExceptionOccurred) {
                            executorService.shutdownNow();
                            throw new RuntimeException("Exception occured while getting table related metadata refer to logs for more information");
                        } else if(emptyResponseId.get() != -1) {
                            executorService.shutdown();
                            metadataFetchCompleted = true;
                            break;
                        }
                        // Reached when woken with no empty page and no failure. If any of the 100
                        // bits is still unset, the do-while goes back to waiting.
                        allCompleted = true;
                        for(int i=0; i<batchSize; ++i) {
                            if(!finished.get(i)) {
                                allCompleted = false;
                                break;
                            }
                        }
                    } while (!allCompleted);

                } catch (InterruptedException e) {
                    executorService.shutdownNow();
                    throw new RuntimeException("Exception occured while getting table related metadata refer to logs for more information");
                }
                // Otherwise this batch finished without an empty page, and the outer loop submits
                // the next 100 pages.
                if(metadataFetchCompleted) {
                    break;
                }
            }
        }
        // Returns the shared list, so callers of GetAllTables and its wrappers all see the same
        // object.
        return m_tables;

    }

    public ArrayList<QSchema> GetSchemas() throws IOException, ParseException, ErrorException, InterruptedException {

        if (m_schemas.isEmpty()) {
            // The response is expected to be a JSON array of schema names; any other shape adds
            // nothing.
            String api = "api/v1.2/hive";
            String response = QUtilities.get(api, m_host, m_apiToken, m_proxySettings);
            JSONParser parser = new JSONParser();
            Object resultObject = parser.parse(response);
            QUtilities.HandleError(resultObject, m_log);

            if (resultObject instanceof JSONArray) {
                JSONArray schemaArray = (JSONArray) resultObject;
                // Sized once from the array length to avoid repeated growth while names are added.
                m_schemas.ensureCapacity(schemaArray.size());

                Iterator iter = schemaArray.iterator();

                while (iter.hasNext()) {
                    String schemaName = (String) iter.next();
                    QSchema schema = new QSchema(schemaName, "");
                    m_schemas.add(schema);
                }
            }
            // Check whether the configured database exists or not
            if (m_database != null && !m_database.isEmpty()) {
                boolean databaseExists = false;
                Iterator<QSchema> iter = m_schemas.iterator();
                while (iter.hasNext()) {
                    QSchema schema = iter.next();
                    if (schema.getSchemaName().equalsIgnoreCase(m_database)) {
                        databaseExists = true;
                    }
                }
                // DATABASE_NOT_FOUND is thrown after m_schemas has been filled, so a later call
                // sees a non-empty cache and skips both the fetch and this check.
                if (!databaseExists) {
                    throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DATABASE_NOT_FOUND.name(), m_database);
                }
            }
        }

        return m_schemas;
    }

    /**
     * Appends to the caller's list instead of returning one. The schema name is inserted into the
     * request path exactly as given.
     */
    public void GetTablesForSchema(QSchema schema, ArrayList<QTable> tables) throws IOException, ParseException, ErrorException, InterruptedException {

        String schemaName = schema.getSchemaName();
        String query = "api/v1.2/hive/" + schemaName + "?describe=true";
        String response = QUtilities.get(query, m_host, m_apiToken, m_proxySettings);
        JSONParser parser = new JSONParser();
        Object resultObject = parser.parse(response);

        // Errors that HandleError reports for this schema are swallowed and the list is left
        // untouched, while I/O and parse failures from the request still propagate.
        try {
            QUtilities.HandleError(resultObject, m_log);
        } catch (ErrorException e) {
            // Ignore errors for this schema.
            return;
        }

        if (resultObject instanceof JSONArray) {
            JSONArray tableArray = (JSONArray) resultObject;
            Iterator iter = tableArray.iterator();

            while (iter.hasNext()) {
                JSONObject tableObj = (JSONObject) iter.next();
                Iterator tabIter = tableObj.keySet().iterator();

                // As in the paged fetch, the first key of each entry is the table name.
                String tableName = (String) tabIter.next();
                QTable table = new QTable(schemaName, tableName, "");

                JSONArray columns = (JSONArray) ((JSONObject) (tableObj.get(tableName))).get("columns");
                // Only a missing columns array is skipped; an empty array still yields a table
                // with zero columns.
                if (columns == null) {
                    continue;
                }
                table.setNoOfColumns(columns.size());

                Iterator colIter = columns.iterator();
                while (colIter.hasNext()) {
                    JSONObject colObj = (JSONObject) colIter.next();
                    String colName = (String) colObj.get("name");
                    String colType = (String) colObj.get("type");

                    table.AddColumn(colName, colType);
                }
                tables.add(table);
            }
        }
    }

    /**
     * Polls the command until a qlog arrives or the status becomes Completed, Cancelled or Failed,
     * then initializes query metadata from the qlog. It returns true only for a Spark interface
     * with retry set and no qlog, and false on success; every other outcome throws.
     */
    public boolean GetQlog(long queryId, QQuery queryObj, QResult result, boolean retry)
            throws ParseException, IOException, ErrorException
    {
        m_log.logInfo("AlvetorJDBC", "Interface", "GetQlog", " query id: " + queryId);
        long start = System.nanoTime();
        QQuery.QueryStatus queryStatus = QQuery.QueryStatus.Invalid;
        JSONObject qlog = null;
        // The loop also stops when the QQuery has been marked Cancelled by another caller, even if
        // the server has not reported it yet.
        while (qlog == null && queryStatus != QQuery.QueryStatus.Completed
                && queryStatus != QQuery.QueryStatus.Cancelled
                && queryStatus != QQuery.QueryStatus.Failed
                && queryObj.getQueryStatus() != QQuery.QueryStatus.Cancelled) {

            Object resultObject = GetQueryStatusWithResult(queryId, queryObj);

            JSONParser parser = new JSONParser();

            if (resultObject instanceof JSONObject) {
                JSONObject obj = (JSONObject) resultObject;

                Object qlogObject = obj.get("qlog");
                if (qlogObject != null) {
                    // The "qlog" field holds JSON as a string, so it is parsed a second time.
                    qlog = (JSONObject) parser.parse((String) qlogObject);
                }

                queryStatus = QQuery.getStatusFromString((String) obj.get("status"));
                // A locally set Cancelled status is never overwritten by the server's status.
                if (queryObj.getQueryStatus() != QQuery.QueryStatus.Cancelled) {
                    m_log.logDebug("QInterface", "GetQlog", "Setting Query Status to", queryStatus.toString());
                    queryObj.setQueryStatus(queryStatus);
                }

            }
        }

        // Cancellation is checked before failure, so a cancelled query is reported as cancelled
        // even if the server also shows it failed.
        if (queryStatus == QQuery.QueryStatus.Cancelled ||
                queryObj.getQueryStatus() == QQuery.QueryStatus.Cancelled) {
            String queryIdParam[] = new String[]{String.valueOf(queryId)};
            queryObj.setQueryStatus(QQuery.QueryStatus.Cancelled);
            throw new OperationCanceledException(101, ULMessageKey.QUERY_CANCELLED.name(), queryIdParam);
        } else if (queryStatus == QQuery.QueryStatus.Failed) {
            // The message parameters are the command id, the host, and the error text extracted
            // from the command's log on a new line.
            String params[] = new String[]{String.valueOf(queryId), m_host, "\n" + extractErrorFromLog(getQueryLog(queryId))};
            queryObj.setQueryStatus(queryStatus);
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(), params);
        } else if (qlog == null) {
            // Lets the caller retry a Spark query that completed without a qlog, instead of
            // failing with EMPTY_QLOG.
            if (m_interfaceType.equals(InterfaceType.Spark) && retry) {
                return true;
            }

            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.EMPTY_QLOG.name());
        } else {
            // A completed query still fails if any qlog message has message_type "ERROR"; the
            // first such message becomes the error text.
            if (qlog.containsKey("messages")) {
                JSONArray messages = (JSONArray) qlog.get("messages");
                for (int i = 0; i < messages.size(); i++) {
                    JSONObject message = (JSONObject) messages.get(i);
                    if (message.get("message_type").equals("ERROR")) {
                        String params[] = new String[]{String.valueOf(queryId), m_host, "\n" + message.get("message")};
                        throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(), params);
                    }
                }
            }
            queryObj.InitializeMetadata(qlog, result);
        }

        m_log.logInfo("AlvetorJDBC", "Interface", "GetQlog",
                " query id: " + queryId + " time taken " + (System.nanoTime() - start) + "ns");
        return false;
    }


    /*
     * extractErrorFromLog method tries to search for a relevant error message.
     * if nothing found, returns the entire log
     */
    private String extractErrorFromLog(String errorLog) {
        // If the pattern matches nowhere, the line scan below supplies the text instead.
        Matcher m = errorPattern.matcher(errorLog);
        StringBuilder sb = new StringBuilder();
        if (m.find()) {
            sb.append(m.group());
        }
        if (sb.length() == 0) {
            boolean append = false;
            int count = 0;
            for (String line : errorLog.split("\n")) {
                if (line.toLowerCase().contains("exception")) {
                    append = true;
                }
                if (append) {
                    sb.append(line);
                    sb.append("\n");
                    count++;
                }
                if (count == 10) {
                    break;
                }
            }
        }
        // The text is trimmed and wrapped in newlines; if nothing was found, the result is exactly
        // "\n\n" and the whole log is returned instead.
        sb = new StringBuilder("\n" + sb.toString().trim() + "\n");
        return sb.toString().equals("\n\n") ? errorLog : sb.toString();
    }

    /**
     * Fetches the raw log text of a command; callers pass it to extractErrorFromLog.
     */
    private String getQueryLog(long queryId) throws IOException, ErrorException {
        String query = "api/v1.2/commands/" + queryId + "/logs";
        return QUtilities.get(query, m_host, m_apiToken, m_proxySettings);
    }

    /**
     * Asks the server to stop the command by sending a status of kill with PUT.
     */
    public void CancelQuery(long queryId) throws IOException, ErrorException {
        m_log.logInfo("AlvetorJDBC", "Interface", "CancelQuery", " query id: " + queryId);

        String command = "{\"status\": \"kill\"}";
        String uri = "api/v1.2/commands/" + queryId;
        long start = System.nanoTime();
        String response = QUtilities.put(uri, m_host, m_apiToken, command, m_proxySettings);

        JSONParser parser = new JSONParser();
        Object resultObject = null;
        try {
            resultObject = parser.parse(response);
        } catch (ParseException e) {
            m_log.logInfo("AlvetorJDBC", "Interface", "CancelQuery", "Parse Exception with query id: " + queryId);
        }

        QUtilities.HandleError(resultObject, m_log);

        m_log.logDebug("AlvetorJDBC", "Interface", "CancelQuery",
                "query id: " + queryId + " time taken: " + (System.nanoTime() - start) + "ns response: " + response);
    }

    public String getDatabase() {
        return m_database;
    }

    /**
     * Both are set together by setTempDatabase.
     */
    public boolean tempDatabaseSet = false;
    public String temp_database = "";

    /**
     * Polls the command's status until it completes or is cancelled, then, for a select without
     * streaming, loads results into the QResult. DDLorDMLQuery decides whether resultObj is
     * treated as a QResult, and hiveQuery enables a single Arya reissue after a parsing failure.
     */
    void WaitForQueryToFinish(long queryId, QQuery queryObj, boolean DDLorDMLQuery, Object resultObj, String hiveQuery)
            throws ErrorException, IOException, ParseException, InterruptedException {
        m_log.logInfo("AlvetorJDBC", "Interface", "WaitForQueryToFinish", " query id: " + queryId);
        long start = System.currentTimeMillis();
        QQuery.QueryStatus queryStatus = QQuery.QueryStatus.Running;
        JSONObject qlog = null;
        // The initial value is never used, since each sleep first recomputes sleepTime from the
        // elapsed time.
        int sleepTime = 100;
        while (queryStatus != QQuery.QueryStatus.Completed && queryObj.getQueryStatus() != QQuery.QueryStatus.Cancelled) {
            // For selects, once the consumer has finished fetching, the server command is
            // cancelled and polling stops.
            if (!DDLorDMLQuery && ((QResult) resultObj).isSqlFetchDone()) {
                //Handle non DDL Queries
                m_log.logInfo("AlvetorJDBC", "QInterface", "WaitForQueryToFinish", "Cancelled query since SQLFetch has finished.");
                CancelQuery(queryObj.getQueryId());
                break;
            }

            Object resultObject = GetQueryStatusWithResult(queryId, queryObj);

            JSONParser parser = new JSONParser();

            if (resultObject instanceof JSONObject) {
                JSONObject obj = (JSONObject) resultObject;

                //Only in case of select queries
                if (!(DDLorDMLQuery) && !isStreamingEnabled()) {
                    Object qlogObject = obj.get("qlog");
                    if (qlogObject != null && !qlogObject.toString().isEmpty()) {
                        qlog = (JSONObject) parser.parse((String) qlogObject);
                    }
                }

                queryStatus = QQuery.getStatusFromString((String) obj.get("status"));

                // As in GetQlog, a local cancel is not overwritten by the polled status.
                if (queryObj.getQueryStatus() != QQuery.QueryStatus.Cancelled) {
                    m_log.logDebug("QInterface", "WaitForQueryToFinish", "Setting Query Status", "to " + queryStatus);
                    queryObj.setQueryStatus(queryStatus);
                }

            }

            if (queryStatus == QQuery.QueryStatus.Cancelled ||
                    queryObj.getQueryStatus() == QQuery.QueryStatus.Cancelled) {
                String queryIdParam[] = new String[]{String.valueOf(queryId)};
                throw new OperationCanceledException(101, ULMessageKey.QUERY_CANCELLED.name(), queryIdParam);
            } else if (queryStatus == QQuery.QueryStatus.Failed) {
                String error = extractErrorFromLog(getQueryLog(queryId));
                String params[] = new String[]{String.valueOf(queryId), m_host, "\n" + error};
                // For Arya, a failure whose log mentions parsingexception reissues hiveQuery and
                // waits again. The recursive call passes null as hiveQuery, so this fallback runs at
                // most once. A failure of the fallback is reported with the first query's error
                // text.
                if (m_interfaceType == InterfaceType.Arya
                        && error.toLowerCase().contains("parsingexception")
                        && hiveQuery != null) {
                    queryObj.setQueryStatus(QQuery.QueryStatus.Running);
                    IssueCommandAndFetchQueryId(hiveQuery, queryObj, false, DDLorDMLQuery);
                    try {
                        WaitForQueryToFinish(queryObj.getQueryId(), queryObj, DDLorDMLQuery, resultObj, null);
                    } catch (ErrorException e) {
                        throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(), params);
                    }
                    break;
                } else {
                    // Only for selects is resultObj a QResult, so only then is the failed status
                    // copied onto it.
                    if (!DDLorDMLQuery) {
                        queryObj.setQueryStatus(queryStatus);
                        ((QResult) resultObj).setQueryStatus(queryStatus);
                    }
                    throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(), params);
                }
            }

            // DDL or DML, unfinished, or streaming queries sleep and poll again, with delays that
            // grow over time. For example, 12 seconds after the start each poll waits 1000 ms, and
            // after 25 seconds it waits 2000 ms.
            if (DDLorDMLQuery || queryStatus != QQuery.QueryStatus.Completed || isStreamingEnabled()) {
                long elapsedTime = System.currentTimeMillis() - start;
                if (elapsedTime < 10000) {
                    sleepTime = 50;
                } else if (elapsedTime < 25000) {
                    sleepTime = 1000;
                } else {
                    sleepTime = 2000;
                }
                Thread.sleep(sleepTime);
            } else {
                //Means query completed and streaming not enabled. Fetch results now
                QResult result = (QResult) resultObj;
                // Direct execute has not initialized metadata elsewhere, so it is built here from
                // the qlog captured during polling.
                if(queryObj.getDirectExecute()) {
                    // Initialize metadata for the direct execute flow only
                    queryObj.InitializeMetadata(qlog, result);
                }

                JSONObject obj = (JSONObject) resultObject;

                String executionResult = (String)obj.get("results");
                Boolean inline = (Boolean)obj.get("inline");
                JSONArray resultLocation = (JSONArray)obj.get("result_location");
                // Inline results are used only when the server marks them inline and
                // m_forceInlineFalse is off; otherwise results are fetched through the storage
                // client from the result location.
                if(inline != null && inline && !m_forceInlineFalse ) {
                    //Inline results may end with a "Results are limited by" notice ending in .</font>
                    //The notice is removed so only the query results are added.
                    if(executionResult.endsWith(".</font>\n")){
                        int resultEndingIndex = executionResult.lastIndexOf("\r\n<font color=red>Results are limited by ");
                        if( resultEndingIndex != -1) {
                            executionResult = executionResult.substring(0, resultEndingIndex);
                        }
                    }
                    result.addRows(executionResult, Alvetor.DeleteRow.DeleteNone);
                }
                else {
                    //result_location is read as a generic JSONArray
                    if(m_forceInlineFalse) {
                        m_log.logInfo("AlvetorJDBC", "Interface", "WaitForQueryToFinishAndFetchResults",
                                " Making results api call for query id = " + queryId);
                        // In this mode status polling used the plain command URI, so the result
                        // location is requested separately.
                        resultObject = GetResultLocation(queryId);
                        obj = (JSONObject) resultObject;
                        resultLocation = (JSONArray) obj.get("result_location");
                    }
                    //Using this resultLocation, fetch results now.
                    m_client.waitForQueryToFinishAndFetchResultsHelper(result, queryObj, resultLocation, m_log);

                }
                break;
            }
        }

        // Catches a cancel that happened while results were being loaded, or a cancel set during
        // the last poll, after the loop has exited.
        if (queryObj.getQueryStatus() == QQuery.QueryStatus.Cancelled) {
            String queryIdParam[] = new String[]{String.valueOf(queryId)};
            throw new OperationCanceledException(101, ULMessageKey.QUERY_CANCELLED.name(), queryIdParam);
        }

        m_log.logDebug("AlvetorJDBC", "Interface", "WaitForQueryToFinish",
                " query id: " + queryId + " time taken " + (System.currentTimeMillis() - start) + " ms");

    }

    /**
     * Requests the command's status with raw results and returns the parsed response, retrying
     * failures.
     */
    private Object GetQueryStatusWithResult(long queryId, QQuery queryObj) throws ParseException, ErrorException, IOException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QInterface", "GetQueryStatusWithResult");
        String uri = "api/v1.2/commands/" + queryId;
        // Without forceInlineFalse the status endpoint also returns inline results; with it, only
        // the plain command object is requested.
        if(!m_forceInlineFalse) {
            uri += "/status_with_results?raw=true";
        }
        String response = "";
        int attemptNum = 0;
        // Starts from the QQuery's current status, and is updated from each parsed reply so that a
        // Failed status stops further retries.
        QQuery.QueryStatus queryStatus = queryObj.getQueryStatus();
        do {
            try {
                response = QUtilities.get(uri, this.m_host, this.m_apiToken, this.m_proxySettings);
                JSONParser parser = new JSONParser();
                Object resultObject = parser.parse(response);
                if (resultObject instanceof JSONObject) {
                    JSONObject obj = (JSONObject) resultObject;
                    queryStatus = QQuery.getStatusFromString((String) obj.get("status"));
                }
                QUtilities.HandleError(resultObject, m_log);
                return resultObject;

            } catch (Exception e) {
                //Retry on errors unless the query is already marked as failed.
                if (attemptNum >= MAX_RETRIES || queryStatus == QQuery.QueryStatus.Failed) {
                    queryObj.setQueryStatus(queryStatus);
                    throw e;
                }
                attemptNum += 1;
                m_log.logDebug("AlvetorJDBC", "Interface", "GetQueryStatusWithResult",
                        "Retrying query id " + queryId + " attempt number " + attemptNum);
            }
        } while (true);
    }

    /**
     * Requests the non-inline result location of a command, retrying every failure up to
     * MAX_RETRIES times.
     */
    private Object GetResultLocation(long queryId) throws ParseException, ErrorException, IOException {
        String uri = "api/v1.2/commands/" + queryId + "/results?inline=false";
        String response = "";
        int attemptNum = 0;
        do {
            try {
                response = QUtilities.get(uri, this.m_host, this.m_apiToken, this.m_proxySettings);
                JSONParser parser = new JSONParser();
                Object resultObject = parser.parse(response);
                QUtilities.HandleError(resultObject, m_log);
                return resultObject;

            } catch (Exception e) {
                //Retry on errors.
                if (attemptNum >= MAX_RETRIES) {
                    throw e;
                }
                attemptNum += 1;
                m_log.logDebug("AlvetorJDBC", "Interface", "GetResultLocation",
                        "Retrying query id " + queryId + " attempt number " + attemptNum);
            }
        } while (true);
    }


    /**
     * Posts a new command and records its id on queryObj, and its result path on the storage
     * client, for the polling methods that follow.
     */
    protected void IssueCommandAndFetchQueryId(String query, QQuery queryObj, boolean isMetadataQuery, boolean DDLOrDMLQuery)
            throws ParseException, IOException, ErrorException {

        long start = System.nanoTime();
        long queryId = -1;

        // The query text is escaped first and then wrapped into the request body by the subclass's
        // MakeQueryString.
        String issuedQuery = MakeQueryString(this.escapeJson(query), isMetadataQuery, DDLOrDMLQuery);

        m_log.logInfo("AlvetorJDBC", "Interface", "IssueCommandAndFetchQueryId", "query: " + query);

        String response = QUtilities.post(this.m_baseUrl, this.m_host, this.m_apiToken, issuedQuery, this.m_proxySettings);

        JSONParser parser = new JSONParser();
        Object resultObject = parser.parse(response);

        QUtilities.HandleError(resultObject, m_log);

        if (resultObject instanceof JSONObject) {
            JSONObject obj = (JSONObject) resultObject;
            // The JSON parser yields integral numbers as Long, so the id is cast to Long.
            queryId = (Long) obj.get("id");
            queryObj.setQueryId(queryId);

            // The command's "path" field is handed to the storage client as its result location.
            getCloudStorageClient().setResultLocation((String) obj.get("path"));
        }

        m_log.logInfo("AlvetorJDBC", "Interface", "IssueCommandAndFetchQueryId",
                " query id: " + queryId + " time taken " + (System.nanoTime() - start) + "ns");
    }

    protected abstract String MakeQueryString(String query, boolean isMetadataQuery, boolean DDLOrDMLQuery);

    /**
     * Escapes text for a JSON string literal. Backslashes go first so that the backslashes added
     * by later steps are not doubled, and "\r\n" is handled before "\n" so a CRLF becomes a single
     * \n. For example, a"b becomes a\"b.
     */
    protected String escapeJson(String body) {
        body = body.replace("\\", "\\\\");
        body = body.replace("\t", "\\t");
        body = body.replace("\r\n", "\\n");
        body = body.replace("\n", "\\n");
        body = body.replace("'", "\\'");
        body = body.replace("\"", "\\\"");

        return body;
    }

    protected abstract JSONArray parseQlog(JSONObject qlogObj) throws ErrorException, ParseException;

    /***
     * Detects the cloud storage provider of the account and returns its name.
     * @param host Api end point url.
     * @param authToken Users command api token.
     */
    private String detectCloudStorageProvider(String host, String authToken, ILogger log) throws IOException, ErrorException, ParseException
    {
        // Initialize variables.
        String provider = "";

        // Get users configuration setup on org.
        String response = QUtilities.get("api/v1.2/about", host, authToken, m_proxySettings);

        // The provider is read from the about endpoint's reply, and HandleError runs on that reply
        // before any field is read.
        JSONParser parser = new JSONParser();
        Object resultObject = parser.parse(response);

        QUtilities.HandleError(resultObject, log);

        try {
            // A reply that is not a JSON object leaves the provider empty, which the constructor's
            // switch rejects.
            if (resultObject instanceof JSONObject) {
                JSONObject obj = (JSONObject) resultObject;

                // Get the cloud storage provider, example aws or azure or gcp.
                provider = (String) obj.get("provider");
                log.logInfo("AlvetorJDBC", "QInterface", "detectCloudStorageProvider", "Cloud Storage Provider: " + provider);
                //fallthrough to return
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is rethrown as a general ErrorException, with the
            // original kept as the cause.
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.getMessage() + e.toString());
            ex.initCause(e);
            throw ex;
        }

        return provider;
    }

    /**
     * Sets the flag and the name together.
     */
    public void setTempDatabase(final String in_database){
        tempDatabaseSet = true;
        temp_database = in_database;
    }


}
