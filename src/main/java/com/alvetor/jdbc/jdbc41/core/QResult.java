/*
 * Buffers rows between a producer that calls addRows and the status setters, and a reader that
 * calls next and getResultSet; every method is synchronized on this object. addRows splits text
 * into lines, encodes each in UTF-8 and records field offsets. next moves up to chunkSize pending
 * rows into a fresh ResultSet, concatenating their bytes and shifting their offsets to match.
 * While streaming, next waits, and addRows, setQueryStatus and setFileListingStatus call notifyAll
 * to wake it.
 */
package com.alvetor.jdbc.jdbc41.core;

import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QQuery;
import com.alvetor.jdbc.common.alvetor.ResultSet;
import com.simba.support.ILogger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The columns and rows of a query's result. Rows are added as the service's result text (one row
 * a line, fields split by tabs) and read chunk by chunk: next() gives the index of the next row in
 * getResultSet(), which holds at most chunkSize rows.
 */
public class QResult {

    private final int m_chunkSize;
    private final ArrayList<String[]> m_columns = new ArrayList<>();
    // Rows added and not yet read, each as its bytes and its column offsets within them
    private final LinkedList<byte[]> m_pendingRows = new LinkedList<>();
    private final LinkedList<int[]> m_pendingIndexes = new LinkedList<>();
    private ResultSet m_resultSet = new ResultSet();
    private int m_currentRow = -1;
    private boolean m_isStreaming = false;
    private boolean m_fileListingDone = false;
    private boolean m_sqlFetchDone = false;
    private QQuery.QueryStatus m_queryStatus;

    public QResult(int chunkSize, ILogger log) {
        // A chunk size of zero or below becomes 1, so each refill in next() takes at least one
        // row.
        m_chunkSize = Math.max(chunkSize, 1);
    }

    public synchronized void addColumn(String name, String type, QInterface queryInterface) {
        m_columns.add(new String[]{name, type});
    }

    /**
     * Each column as its name and type.
     */
    public synchronized ArrayList<String[]> getColumns() {
        // Returns the internal list itself, so a caller's changes show here.
        return m_columns;
    }

    public synchronized void addRows(String rows, Alvetor.DeleteRow deleteRow) {
        // Offsets are byte positions in start and end pairs, one pair per field. For a<tab>bc the
        // bytes are a, tab, b, c, giving offsets 0, 1, 2, 4, so the fields span 0 to 1 and 2 to 4.
        for (String line : rows.split("\n")) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Blank lines, including one that held only a CR, never become rows.
            if (line.isEmpty()) {
                continue;
            }
            byte[] data = line.getBytes(StandardCharsets.UTF_8);
            ArrayList<Integer> offsets = new ArrayList<>();
            offsets.add(0);
            for (int i = 0; i < data.length; i++) {
                if (data[i] == '\t') {
                    offsets.add(i);
                    offsets.add(i + 1);
                }
            }
            offsets.add(data.length);
            m_pendingRows.add(data);
            m_pendingIndexes.add(offsets.stream().mapToInt(Integer::intValue).toArray());
        }
        notifyAll();
    }

    /**
     * The index of the next row in getResultSet(), or -1 when there are no more. While streaming,
     * it waits until a row comes, the file listing has ended or the query has failed.
     */
    public synchronized int next() throws InterruptedException {
        // Rows left in the current chunk are served without touching the pending queue.
        if (++m_currentRow < m_resultSet.m_rowIndexes.length) {
            return m_currentRow;
        }
        // Waiting stops once any row is pending, streaming is off, the file listing has ended or
        // the query has failed; without streaming it never waits.
        while (m_pendingRows.isEmpty() && m_isStreaming && !m_fileListingDone
                && m_queryStatus != QQuery.QueryStatus.Failed) {
            wait();
        }
        // No rows pending after the wait means the result is exhausted. m_currentRow stays at the
        // old chunk's end, so later calls fall through here again and also return -1 while nothing
        // is added.
        if (m_pendingRows.isEmpty()) {
            m_sqlFetchDone = true;
            m_currentRow = m_resultSet.m_rowIndexes.length;
            return -1;
        }
        // With chunkSize 100 and 250 rows pending, successive refills take 100, 100 and 50 rows.
        int rows = Math.min(m_chunkSize, m_pendingRows.size());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[][] indexes = new int[rows][];
        for (int row = 0; row < rows; row++) {
            int start = data.size();
            byte[] rowData = m_pendingRows.poll();
            indexes[row] = m_pendingIndexes.poll();
            // Each row's offsets are relative to its own bytes, so they are shifted by where the
            // row lands: if the first row has 5 bytes, the second row's offset 0 becomes 5.
            for (int i = 0; i < indexes[row].length; i++) {
                indexes[row][i] += start;
            }
            data.write(rowData, 0, rowData.length);
        }
        // A new ResultSet for each chunk leaves any ResultSet returned earlier unchanged.
        m_resultSet = new ResultSet();
        m_resultSet.m_rowData = data.toByteArray();
        m_resultSet.m_rowIndexes = indexes;
        m_currentRow = 0;
        return 0;
    }

    public synchronized ResultSet getResultSet() {
        return m_resultSet;
    }

    public synchronized void setQueryStatus(QQuery.QueryStatus queryStatus) {
        m_queryStatus = queryStatus;
        notifyAll();
    }

    /**
     * True once next() has given -1: the reader needs no more rows.
     */
    public synchronized boolean isSqlFetchDone() {
        return m_sqlFetchDone;
    }

    public synchronized void setStreamingStatus(boolean isStreaming) {
        m_isStreaming = isStreaming;
    }

    public synchronized void setFileListingStatus(boolean isFileListingDone) {
        m_fileListingDone = isFileListingDone;
        notifyAll();
    }
}
