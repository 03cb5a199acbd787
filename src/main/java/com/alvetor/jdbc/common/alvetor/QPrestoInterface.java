/*
 * Sends commands to a Presto command endpoint and answers JDBC metadata requests by querying the
 * system.jdbc tables. Each metadata method builds SQL with quoted literals escaped, runs it
 * through submitQueryAndFetchResult, and walks the rows. Each row is a shared byte buffer plus an
 * array of start/end offset pairs, one pair per column. Catalogs, schemas and tables are cached in
 * the inherited lists m_catalogs, m_schemas and m_tables. GetSchemas and getSchemasForCatalog
 * share m_schemas, and GetAllTables and GetAllColumns share m_tables, so the order of calls
 * decides what each cached list holds.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class QPrestoInterface extends QInterface {

    /**
     * Catalog whose schemas m_schemas currently holds; "" means no catalog lookup has completed.
     */
    String m_lastCatalog = "";
    public QPrestoInterface(String host, String apiToken,
                              String label, String database,
                              int chunkSize, Map<String, String> proxySettings, ILogger log,
                              boolean enableStreaming, boolean isForcedInlineFalse, boolean skipParsing) throws ParseException, IOException, ErrorException {
        super(host, apiToken, label, database, chunkSize, proxySettings, log, enableStreaming, isForcedInlineFalse, skipParsing);
        // Every command is posted to this relative path as a Presto command.
        SetBaseUrl("api/v1.2/commands?command_type=PrestoCommand&command_source=ODBC");
        m_interfaceType = InterfaceType.Presto;
    }

    @Override
    public boolean isPrestoTypeInterface() {
        return true;
    }

    /**
     * Wraps the statement in a JSON body after stripping backticks. Example: with database sales,
     * streaming on and "SELECT 1" as a non-DDL query, it yields {"query": "use sales;\nset session
     * …stepped = true;\nset session auto_retry = false;\nSELECT 1"}.
     */
    @Override
    protected String MakeQueryString(String in_query, boolean isMetadataQuery, boolean DDLOrDMLQuery) {
        // current database is prefixed to every query
        in_query = in_query.replaceAll("`","");
        String query = "{\"query\": \"";
        if (m_database != null && !m_database.isEmpty()) {
                // "\\n" in the source puts a backslash-n into the text, which is a newline escape
                // inside the JSON string.
                query += "use " + m_database + ";\\n";
        }
        // The two session settings are added only for non-DDL/DML queries when streaming is
        // enabled.
        if (!DDLOrDMLQuery && isStreamingEnabled()) {
            query += "set session hive.alvetor_enable_output_filesize_stepped = true;\\n";
            query += "set session auto_retry = false;\\n";
        }
        query += in_query + "\"}";
        return query;
    }

    /**
     * Returns the value under the schema object's first key, so the object is expected to have a
     * single key. An empty object makes next() throw NoSuchElementException before the null check
     * is reached.
     */
    @Override
    protected JSONArray parseQlog(JSONObject schema) throws ErrorException {
            JSONArray schemaArray = (JSONArray) schema.get(schema.keySet().iterator().next());
            // A missing or JSON-null value raises QLOG_PARSE_FAILURE with the whole object as
            // text.
            if (schemaArray == null) {
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QLOG_PARSE_FAILURE.name(), schema.toString());
            }
            return schemaArray;
    }

    /**
     * Runs SHOW CATALOGS only while the cache is empty and returns the same list afterwards. An
     * empty result leaves the cache empty, so the next call queries again.
     */
    @Override
    public ArrayList<String> getCatalogs() throws ErrorException, IOException, ParseException, InterruptedException {

        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "getCatalogs");
        if(m_catalogs.isEmpty()) {
            String query = "SHOW CATALOGS";
            QResult result = submitQueryAndFetchResult(query);

            // next() gives the row index into m_rowIndexes, or -1 once the rows are exhausted.
            int rowIterator = result.next();
            while (rowIterator != -1) {
                ResultSet resultSet = result.getResultSet();
                byte[] data = resultSet.m_rowData;
                int[] colIndexes = resultSet.m_rowIndexes[rowIterator];

                // Offsets come in [start, end) pairs, and every column of every row is added as a
                // catalog; for example, the pair {0,4} over bytes "hive…" gives "hive".
                for (int colIterator = 0; colIterator < colIndexes.length; colIterator += 2) {
                    int startIndex = colIndexes[colIterator];
                    int endIndex = colIndexes[colIterator + 1];
                    String catalog = new String(data, startIndex, endIndex - startIndex, StandardCharsets.UTF_8);
                    m_catalogs.add(catalog);
                }
                rowIterator = result.next();
            }
        }
        return m_catalogs;
    }

    /**
     * Fills m_schemas only when it is empty; with a database set, the query keeps only the schemas
     * whose names match it under LIKE.
     */
    @Override
    public ArrayList<QSchema> GetSchemas() throws ErrorException, IOException, ParseException, InterruptedException {

        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetSchemas");
        if (m_schemas.isEmpty()) {
            String query;
            if (m_database != null && !m_database.isEmpty()) {
                query = "SELECT TABLE_SCHEM , table_catalog FROM system.jdbc.schemas  where TABLE_SCHEM LIKE '" + escapeSqlLiteral(m_database) + "' order by TABLE_SCHEM";
            }
            else {
                query = "SELECT TABLE_SCHEM , table_catalog FROM system.jdbc.schemas ORDER BY TABLE_SCHEM";
            }
            QResult result = submitQueryAndFetchResult(query);
            int rowIterator = result.next();
            while (rowIterator != -1) {
                ResultSet resultSet = result.getResultSet();
                byte[] data = resultSet.m_rowData;
                int[] colIndexes = resultSet.m_rowIndexes[rowIterator];

                // Column 0 is the schema name and column 1 is the catalog, following the SELECT
                // order.
                String schemaName = getIthColumn(data, colIndexes, 0);
                String catalogName = getIthColumn(data, colIndexes, 1);

                QSchema schema = new QSchema(schemaName, catalogName);
                m_schemas.add(schema);
                rowIterator = result.next();
            }
        }
        // This check runs on every call, including cached ones, so a list left by
        // getSchemasForCatalog is checked too; the match ignores case.
        if(!((m_database == null) || m_database.isEmpty())) {
            boolean databaseExists = false;
            Iterator<QSchema> iter = m_schemas.iterator();
            while(iter.hasNext()) {
                QSchema schema = iter.next();
                if(schema.getSchemaName().equalsIgnoreCase(m_database)) {
                    databaseExists = true;
                }
            }
            if( !databaseExists )
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DATABASE_NOT_FOUND.name(), m_database);
        }

        return m_schemas;
    }

    /**
     * This function sends the query to presto db to get schemas for catalog (specified by catalogName).
     * <p>
     * This function keeps a variable m_lastCatalog to keep information about the catalog of last query.
     * This is needed to reuse the unpivoted output for schemas query when the catalog parameter is not changed.
     * @param restrictions HashMap
     * @throws ErrorException
     * @throws IOException
     * @throws ParseException
     * @throws InterruptedException
     */
    @Override
    public ArrayList<QSchema> getSchemasForCatalog(final Map<MetadataSourceColumnTag,String> restrictions) throws ErrorException, IOException, ParseException, InterruptedException {

            m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "getSchemasForCatalog");

            // A null or empty catalog raises DATABASE_NOT_FOUND, and the message names m_database
            // rather than the catalog.
            String catalogName = restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
            if(!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DATABASE_NOT_FOUND.name(), m_database);
            }
            // m_lastCatalog starts as "", so the first non-empty catalog always queries. Later
            // calls with the same catalog, compared ignoring case, return the list unchanged. It
            // is set only once a lookup has passed, so a failed one is queried again.
            if (m_lastCatalog.equalsIgnoreCase(catalogName)) {
                return m_schemas;
            }

            // Cleared before querying, so a failure partway through leaves no catalog recorded as
            // cached.
            m_lastCatalog = "";
            // Replaces whatever GetSchemas or an earlier catalog left in the shared list.
            if (!m_schemas.isEmpty()) {
                m_schemas.clear();
            }
            String query;
            if (m_database != null && !m_database.isEmpty()) {
                // Both filters use LIKE, so a % or _ in the catalog or database name also acts as
                // a wildcard.
                query = "SELECT TABLE_SCHEM FROM system.jdbc.schemas where TABLE_CATALOG LIKE '" + escapeSqlLiteral(catalogName) + "' and TABLE_SCHEM LIKE '" + escapeSqlLiteral(m_database) + "' order by TABLE_SCHEM";
            }
            else {
                query = "SELECT TABLE_SCHEM FROM system.jdbc.schemas where TABLE_CATALOG LIKE '" + escapeSqlLiteral(catalogName) + "' order by TABLE_SCHEM";
            }
            QResult result = submitQueryAndFetchResult(query);

            int rowIterator = result.next();
            while (rowIterator != -1) {
                ResultSet resultSet = result.getResultSet();
                byte[] data = resultSet.m_rowData;
                int[] colIndexes = resultSet.m_rowIndexes[rowIterator];
                // Every column becomes a schema; the query selects one column, so each row gives
                // one schema tagged with the requested catalog.
                for (int colIterator = 0; colIterator < colIndexes.length; colIterator += 2) {
                    int startIndex = colIndexes[colIterator];
                    int endIndex = colIndexes[colIterator + 1];
                    String schemaName = new String(data, startIndex, endIndex - startIndex, StandardCharsets.UTF_8);
                    QSchema schema = new QSchema(schemaName, catalogName);
                    m_schemas.add(schema);
                }
                rowIterator = result.next();
            }
        
            // A throw here leaves m_schemas filled but m_lastCatalog still "", so the next call
            // for the same catalog queries again.
            if(!((m_database == null) || m_database.isEmpty())) {
                boolean databaseExists = false;
                Iterator<QSchema> iter = m_schemas.iterator();
                while(iter.hasNext()) {
                    QSchema schema = iter.next();
                    if(schema.getSchemaName().equalsIgnoreCase(m_database)) {
                        databaseExists = true;
                    }
                }
                if( !databaseExists )
                    throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DATABASE_NOT_FOUND.name(), m_database);
            }
            // Recorded only after the database check passes, which is what the early return above
            // depends on.
            m_lastCatalog = catalogName;

        return m_schemas;

    }

    /*
    * Return list of tables/metadata for all tables under a specific schema(given as paramter).
    * Note that the returned value here will not have information about individual columns of the tables.
    * One need to call GetColumnsForTable for that.
    *
    */
    @Override
    public void GetTablesForSchema(QSchema schema, ArrayList<QTable> tables) throws IOException, ParseException, ErrorException, InterruptedException, NullPointerException {

        // Appends one QTable per row to the caller's list and caches nothing, so repeated calls
        // add duplicates to a list that is reused.
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetTablesForSchema");

        String schemaName = schema.getSchemaName();
        // A null or empty schema or catalog becomes "%", which makes the LIKE filter match any
        // value.
        if(!ULCoreUtils.checkNotNullNotEmpty(schemaName)) schemaName = "%";

        String catalogName = schema.getCatalogName();
        if(!ULCoreUtils.checkNotNullNotEmpty(catalogName)) catalogName = "%";
        String query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME FROM system.jdbc.tables where TABLE_CAT LIKE '" + escapeSqlLiteral(catalogName) + "' and TABLE_SCHEM LIKE '" + escapeSqlLiteral(schemaName) + "' order by TABLE_CAT, TABLE_SCHEM, TABLE_NAME"; 
        QResult result = submitQueryAndFetchResult(query);

        int rowIterator = result.next();
        QTable table = null;
        while (rowIterator != -1) {
            ResultSet resultSet = result.getResultSet();
            byte[] data = resultSet.m_rowData;
            int[] colIndexes = resultSet.m_rowIndexes[rowIterator];
            String itCatalogName = getIthColumn(data, colIndexes, 0);
            String itSchemaName = getIthColumn(data, colIndexes, 1);
            String itTableName = getIthColumn(data, colIndexes,2);
            // The QTable constructor takes schema, table, catalog, which is not the order of the
            // selected columns.
            table = new QTable(itSchemaName, itTableName, itCatalogName);
            tables.add(table);
            rowIterator = result.next();
        }
    }


    /**
     * Fills m_tables only when it is empty. If GetAllColumns filled it first, this returns those
     * tables with their columns. Tables added here have no columns, which makes GetAllColumns
     * clear the list and refetch.
     */
    @Override
    public ArrayList<QTable> GetAllTables() throws ErrorException, IOException, ParseException, InterruptedException
    {
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetAllTables");
        if(m_tables.isEmpty()) {
            String query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME FROM system.jdbc.tables order by TABLE_CAT, TABLE_SCHEM, TABLE_NAME";

            QResult result = submitQueryAndFetchResult(query);

            int rowIterator = result.next();
            QTable table = null;
            while (rowIterator != -1) {
                ResultSet resultSet = result.getResultSet();
                byte[] data = resultSet.m_rowData;
                int[] colIndexes = resultSet.m_rowIndexes[rowIterator];
                String itCatalogName = getIthColumn(data, colIndexes, 0);
                String itSchemaName = getIthColumn(data, colIndexes, 1);
                String itTableName = getIthColumn(data, colIndexes, 2);

                table = new QTable(itSchemaName, itTableName, itCatalogName);

                m_tables.add(table);
                rowIterator = result.next();
            }
        }

        return m_tables;
    }

     /*
    * Return list of tables/metadata, with information about the COLUMNS of each table, for a specific table, given as parameter.
    * Note that the tableinfo entity(passed as paramter:table) contain information about schema, table, catalog names.
    *
    */

    @Override
    public ArrayList<QTable> GetColumnsForTable(QTable table) throws InterruptedException, ErrorException, ParseException, IOException {
        // Catalog and schema match by LIKE, defaulting to "%", while the table name must match
        // exactly. Rows come sorted by catalog, schema and table, so each table's columns arrive
        // together and a new QTable starts whenever that triple changes. Example: rows
        // (hive,s,t,a), (hive,s,t,b) and (hive,s2,t,a) give two tables, the first with columns a
        // and b.
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetColumnsForTable");
        ArrayList<QTable> tables = new ArrayList<QTable>();

        String catalogName = table.getCatalogName();
        if(!ULCoreUtils.checkNotNullNotEmpty(catalogName)) catalogName = "%";
        String schemaName = table.getSchemaName();
        if(!ULCoreUtils.checkNotNullNotEmpty(schemaName)) schemaName = "%";
        String tableName = table.getTableName();
        String query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME FROM system.jdbc.columns  where TABLE_CAT LIKE '"+escapeSqlLiteral(catalogName)+"' and TABLE_SCHEM LIKE '"+escapeSqlLiteral(schemaName)+"' and TABLE_NAME = '"+escapeSqlLiteral(tableName)+"' order by  TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME";

        QResult result = submitQueryAndFetchResult(query);

        int rowIterator = result.next();
        // Reset to "" so the first row, whose names differ from these, starts a new table instead
        // of adding to the parameter.
        catalogName = "";
        schemaName = "";
        tableName = "";

        while(rowIterator != -1) {
            ResultSet resultSet = result.getResultSet();
            byte[] data = resultSet.m_rowData;
            int[] colIndexes = resultSet.m_rowIndexes[rowIterator];
            String itCatalogName = getIthColumn(data, colIndexes, 0);
            String itSchemaName = getIthColumn(data, colIndexes, 1);
            String itTableName = getIthColumn(data, colIndexes, 2);
            String columnName = getIthColumn(data, colIndexes,3);
            String columnType = getIthColumn(data, colIndexes,4);

            // compareTo equal to 0 on all three names means the row belongs to the table built by
            // the previous row.
            if((catalogName.compareTo(itCatalogName) == 0) && (schemaName.compareTo(itSchemaName) == 0) && (tableName.compareTo(itTableName) == 0)) {
                // add column to the current table
                table.AddColumn(columnName, columnType);
            }
            else {
                // create a new table and add columns
                table = new QTable(itSchemaName, itTableName, itCatalogName);
                table.AddColumn(columnName, columnType);
                tables.add(table);
                // Remembers the current table's names for comparison with the next row.
                schemaName = itSchemaName;
                tableName = itTableName;
                catalogName = itCatalogName;
            }
            rowIterator = result.next();
        }
        return tables;
    }


    /**
     * The first table's column count tells how m_tables was filled: non-zero means this method
     * filled it, so it is returned as is; zero means GetAllTables filled it, so it is cleared and
     * refilled with columns.
     */
    @Override
    public ArrayList<QTable> GetAllColumns() throws IOException, ParseException, ErrorException, InterruptedException
    {
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetAllColumns");
        // If m_tables is not empty and have columns then only return
        if(!m_tables.isEmpty()) {
            if (m_tables.get(0).getColumns().size() != 0) {
                return m_tables;
            }
            else
                m_tables.clear();
        }

        String query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME FROM system.jdbc.columns order by  TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME";

        QResult result = submitQueryAndFetchResult(query);
        int rowIterator = result.next();
        String catalogName = "";
        String schemaName = "";
        String tableName = "";
        QTable table = null;
        while(rowIterator != -1) {
            ResultSet resultSet = result.getResultSet();
            byte[] data = resultSet.m_rowData;
            int[] colIndexes = resultSet.m_rowIndexes[rowIterator];
            String itCatalogName = getIthColumn(data, colIndexes, 0);
            String itSchemaName = getIthColumn(data, colIndexes, 1);
            String itTableName = getIthColumn(data, colIndexes, 2);
            String columnName = getIthColumn(data, colIndexes,3);
            String columnType = getIthColumn(data, colIndexes,4);

            // Groups the sorted rows into tables in the same way as GetColumnsForTable, but adds
            // them to the shared cache.
            if((catalogName.compareTo(itCatalogName) == 0) && (schemaName.compareTo(itSchemaName) == 0) && (tableName.compareTo(itTableName) == 0)) {
                // add column to the current table
                table.AddColumn(columnName, columnType);
            }
            else {
                // create a new table and add columns
                table = new QTable(itSchemaName, itTableName, itCatalogName);
                table.AddColumn(columnName, columnType);
                m_tables.add(table);
                schemaName = itSchemaName;
                tableName = itTableName;
                catalogName = itCatalogName;
            }
            rowIterator = result.next();
        }
        return m_tables;
    }

    /**
     * Each call builds a new QQuery set to run directly and fills a new QResult sized by the chunk
     * size; rows are read after ExecuteQuery returns.
     */
    private QResult submitQueryAndFetchResult(String query) throws InterruptedException, ParseException, ErrorException, IOException {
        m_log.logDebug("Alvetor", "QPrestoInterface", "submitQueryAndFetchResult", "submitted query " + query);
        QQuery queryObj = new QQuery(this, m_log);
        queryObj.setDirectExecute(true);
        QResult result = new QResult(getChunkSize(), m_log);
        queryObj.ExecuteQuery(query, false, result, null);
        return result;
    }

    // Doubles single quotes so the value stays inside an SQL string literal
    private static String escapeSqlLiteral(String value) {
        // For example O'Brien becomes O''Brien; a null value stays null and is concatenated as the
        // text null.
        return value == null ? null : value.replace("'", "''");
    }

    //Parse the qdata byte array and return the requested column
    private String getIthColumn(byte[] data, int[] colIndexes, int index) {
        // Column i spans offsets 2i to 2i+1; for example, index 2 reads bytes from colIndexes[4]
        // up to colIndexes[5].
        return new String(data, colIndexes[2*index], colIndexes[2*index+1] - colIndexes[2*index], StandardCharsets.UTF_8);
    }
}
