/*
 * Keeps a table's schema, name and catalog fixed, and builds its column list through repeated
 * AddColumn calls, optionally presized first.
 */
package com.alvetor.jdbc.jdbc41.core;

import com.simba.support.Pair;

import java.util.ArrayList;

/**
 * A table and its columns, each a pair of name and type, in the order they were added.
 */
public class QTable {

    private final String m_schemaName;
    private final String m_tableName;
    private final String m_catalogName;
    private final ArrayList<Pair<String, String>> m_columns = new ArrayList<>();

    public QTable(String schemaName, String tableName, String catalogName) {
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_catalogName = catalogName;
    }

    public String getSchemaName() {
        return m_schemaName;
    }

    public String getTableName() {
        return m_tableName;
    }

    public String getCatalogName() {
        return m_catalogName;
    }

    public void setNoOfColumns(int noOfColumns) {
        // Only reserves room: it adds no columns and sets no limit, so the list's size counts
        // AddColumn calls alone.
        m_columns.ensureCapacity(noOfColumns);
    }

    public void AddColumn(String name, String type) {
        m_columns.add(new Pair<>(name, type));
    }

    /**
     * Returns the internal list, so the caller's changes alter this table's columns.
     */
    public ArrayList<Pair<String, String>> getColumns() {
        return m_columns;
    }
}
