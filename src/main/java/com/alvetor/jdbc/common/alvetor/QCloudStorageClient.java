/*
 * Reads a query's result files from cloud storage and adds their text to a result, leaving listing
 * and reading to each provider subclass. initClient must run before any listing or reading,
 * because each subclass's client comes from it. waitForQueryToFinishAndFetchResultsHelper then
 * takes locations such as those from getResultLocations. It polls the query status, lists every
 * location and reads each new file once, repeating every 100 ms until the status is final.
 * getStorageAccess is the one call the subclasses share to fetch their credentials from the
 * service.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads result files from the account's cloud storage. A location is "scheme://bucket/prefix";
 * the files under it are read in name order, their text added as result rows.
 */
public abstract class QCloudStorageClient {

    /**
     * Holds a single location, which getResultLocations wraps in an array; null until
     * setResultLocation runs.
     */
    private String m_resultLocation;

    /**
     * Builds the provider's client from the account's storage access, which the service gives in
     * one call.
     */
    public abstract void initClient(String host, String apiToken, ILogger log, Map<String, String> proxySettings)
            throws IOException, ErrorException, ParseException;

    /**
     * The names of the files under prefix, in name order.
     */
    protected abstract List<String> listFiles(String bucket, String prefix) throws IOException;

    /**
     * Returns the whole file as text, and its rows are added to the result in a single call.
     */
    protected abstract String readFile(String bucket, String name) throws IOException;

    /**
     * The account's storage access: endpoint, credentials and the provider's own fields.
     */
    protected JSONObject getStorageAccess(String host, String apiToken, ILogger log, Map<String, String> proxySettings)
            throws IOException, ErrorException, ParseException {
        // The response body is parsed before the error check, so a body that is not JSON raises
        // ParseException rather than ErrorException.
        Object response = new JSONParser().parse(QUtilities.get("api/v1.2/accounts/storage_access", host, apiToken, proxySettings));
        QUtilities.HandleError(response, log);
        return (JSONObject) response;
    }

    public void setResultLocation(String path) {
        m_resultLocation = path;
    }

    /**
     * The location the service named when the command was issued.
     */
    public JSONArray getResultLocations() {
        JSONArray locations = new JSONArray();
        locations.add(m_resultLocation);
        return locations;
    }

    /**
     * Lists the files under each location and adds their rows to result. Until the query has
     * ended (as when streaming), it lists again, adding the files that have appeared since.
     */
    public void waitForQueryToFinishAndFetchResultsHelper(QResult result, QQuery query, JSONArray locations, ILogger log)
            throws IOException, ErrorException {
        // Records the names already read across all passes and locations, so a file listed again
        // on a later pass is not added twice.
        Set<String> filesRead = new HashSet<>();
        boolean queryEnded;
        do {
            // Status is read before listing, so the pass that first sees a final status still
            // lists once more and picks up files written before the query ended.
            QQuery.QueryStatus status = query.getQueryStatus();
            queryEnded = status == QQuery.QueryStatus.Completed || status == QQuery.QueryStatus.Failed
                    || status == QQuery.QueryStatus.Cancelled;
            for (Object location : locations) {
                String path = ((String) location).substring(((String) location).indexOf("://") + 3);
                String bucket = path.substring(0, path.indexOf('/'));
                for (String name : listFiles(bucket, path.substring(path.indexOf('/') + 1))) {
                    // Names ending in "/" are skipped, and add returns false for a name already
                    // read.
                    if (!name.endsWith("/") && filesRead.add(name)) {
                        log.logDebug("AlvetorJDBC", "QCloudStorageClient", "waitForQueryToFinishAndFetchResultsHelper", "reading " + name);
                        result.addRows(readFile(bucket, name), Alvetor.DeleteRow.DeleteNone);
                    }
                }
            }
            if (!queryEnded) {
                try {
                    // Waits 100 ms between passes while the query runs. An interrupt ends the wait
                    // as an IOException, with the InterruptedException as its cause.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        } while (!queryEnded);
    }
}
