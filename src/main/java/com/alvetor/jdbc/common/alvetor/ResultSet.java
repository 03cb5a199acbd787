/*
 * A plain holder for one chunk's row bytes and column offsets; both arrays start empty.
 */
package com.alvetor.jdbc.common.alvetor;

/**
 * One chunk of result rows: the rows' bytes, and for each row the start and end offset of each
 * of its columns in m_rowData.
 */
public class ResultSet {

    public byte[] m_rowData = new byte[0];

    public int[][] m_rowIndexes = new int[0][];
}
