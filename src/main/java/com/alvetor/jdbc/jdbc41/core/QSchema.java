/*
 * Pairs a schema name with its catalog name. Both are fixed when the object is built and are never
 * checked for null.
 */
package com.alvetor.jdbc.jdbc41.core;

public class QSchema {

    private final String m_schemaName;
    private final String m_catalogName;

    public QSchema(String schemaName, String catalogName) {
        m_schemaName = schemaName;
        m_catalogName = catalogName;
    }

    public String getSchemaName() {
        return m_schemaName;
    }

    public String getCatalogName() {
        return m_catalogName;
    }
}
