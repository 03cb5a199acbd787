/*
 * Serves column metadata rows to a DSI metadata consumer, one row per column of each table that
 * the query interface returns. The constructor fetches the tables and their columns once, either
 * for one named table or for all tables. moveToNextRow then walks a table iterator with a nested
 * column iterator and sets the current table and column that getMetadata reads for each tag. Most
 * tags take their value from the column's type string, which is mapped to a SQL type name and then
 * to a type code; the other tags are fixed. A successful move must come before getMetadata, and
 * closeCursor makes the next move restart from the first row.
 */
package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.Nullable;
import com.simba.dsi.dataengine.utilities.TypeUtilities;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.Pair;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.parser.ParseException;

public class ULColumnsMetadataSource implements IMetadataSource {
	/**
	 * Holds every table with its column list, fetched once in the constructor; moveToNextRow
	 * iterates over it again from the start after each closeCursor.
	 */
	private ArrayList <QTable> m_tables;
	private Iterator <QTable> m_tableIter;
	/**
	 * Iterates the current table's columns; each pair holds the column name as its key and the
	 * column's type string as its value, and getMetadata reads them that way.
	 */
	private Iterator <Pair <String, String>> m_colIter;
	private QTable m_curTable;
	private Pair <String, String> m_curCol;
	/**
	 * Stays false until the first moveToNextRow and becomes false again after closeCursor; while
	 * it is false, the next move rebuilds both iterators from the first table.
	 */
	private boolean m_isFetching = false;
    private ILogger m_logger;

	public ULColumnsMetadataSource (Map<MetadataSourceColumnTag, String> restrictions, QInterface queryInterface, ILogger logger) throws InterruptedException, ErrorException, ParseException, IOException {
		LogUtilities.logFunctionEntrance(logger, logger);
        m_logger = logger;

        String catalogName = restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
        String schemaName = restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
        String tableName = restrictions.get(MetadataSourceColumnTag.TABLE_NAME);
        // One table is looked up only when a table name comes with a catalog or a schema name; a
        // table name alone, or no restriction at all, falls through to fetching every column of
        // every table.
        if ((ULCoreUtils.checkNotNullNotEmpty(catalogName) || ULCoreUtils.checkNotNullNotEmpty(schemaName)) && ULCoreUtils.checkNotNullNotEmpty(tableName)){
            QTable table = new QTable(schemaName,tableName,catalogName);
            m_tables = queryInterface.GetColumnsForTable(table);
        } else {
            m_tables = queryInterface.GetAllColumns();
        }
	    initializeData();
	}

	@Override
	public void close() {
		LogUtilities.logFunctionEntrance(m_logger);
        // close only resets the cursor state, and it drops the ErrorException that closeCursor
        // declares, so close itself throws nothing.
        try {
            closeCursor();
        } catch (ErrorException e) {
        }
	}

	@Override
	public void closeCursor () throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
        m_isFetching = false;
	}
    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset,
                               long maxSize, DataWrapper data) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);
        // Reads m_curTable and m_curCol, so it is valid only after moveToNextRow has returned
        // true. String tags return the result of outputVarCharStringData for the given offset and
        // maxSize; tags that set a fixed-size value return false.
        switch (columnTag) {
            case CATALOG_NAME: // CATALOG_NAME
                return DSITypeUtilities.outputVarCharStringData(m_curTable.getCatalogName(), data, offset, maxSize);
            case SCHEMA_NAME: // SCHEMA_NAME 
                return DSITypeUtilities.outputVarCharStringData(m_curTable.getSchemaName(), data, offset, maxSize);
            case TABLE_NAME: // TABLE_NAME 
                return DSITypeUtilities.outputVarCharStringData(m_curTable.getTableName(), data, offset, maxSize);
            case COLUMN_NAME: // COLUMN_NAME 
                return DSITypeUtilities.outputVarCharStringData(m_curCol.key(), data, offset, maxSize);
            
            case DATA_TYPE: // DATA_TYPE 
                // The column's type string is mapped to a SQL type name and then to a type code;
                // each type-dependent tag below repeats this same chain.
                data.setSmallInt(TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value())));
                return false;

            case DATA_TYPE_NAME: // TYPE_NAME 
                return DSITypeUtilities.outputVarCharStringData(m_curCol.value(), data, offset, maxSize);
            case COLUMN_SIZE: // COLUMN_SIZE, a fixed value for every column
                data.setInteger(65355);
                return false;
            case BUFFER_LENGTH: // BUFFER_LENGTH (ODBC)
                // Not reported
                return false;

            case DECIMAL_DIGITS: // DECIMAL_DIGITS
            {
                // The checks run in this order, so a type that passes more than one test takes the
                // first matching branch; a type outside all five tests, such as a character type,
                // gets SQL NULL.
                int sqlType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
                if (TypeUtilities.isIntegerType(sqlType)) {
                    data.setSmallInt(0);
                } else if (TypeUtilities.isExactNumericType(sqlType)) {
                	data.setSmallInt(38);
                } else if (TypeUtilities.isApproximateNumericType(sqlType)) {
                    data.setSmallInt(53);
                } else if (TypeUtilities.isDateTimeType(sqlType)) {
                    data.setSmallInt(10);
                } else if (TypeUtilities.isTimeType(sqlType)) {
                    data.setSmallInt(8);
                } else {
                	data.setNull(Types.SMALLINT);
                }
                return false;
            }
            case NUM_PREC_RADIX: // NUM_PREC_RADIX
            {
                int sqlType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
                // Approximate numeric types report radix 2, and integer or exact numeric types
                // report radix 10; any other type has no radix and gets NULL.
                if (TypeUtilities.isApproximateNumericType(sqlType)) {
                    data.setSmallInt(2);
                } else if (TypeUtilities.isIntegerType(sqlType) || TypeUtilities.isExactNumericType(sqlType)){
                    data.setSmallInt(10);
                } else {
                    data.setNull(Types.SMALLINT);
                }
                return false;
            }
            case NULLABLE: // NULLABLE 
                data.setSmallInt(Nullable.NULLABLE.ordinal());
                return false;

            case REMARKS: // REMARKS 
                return DSITypeUtilities.outputVarCharStringData("", data, offset, maxSize);
            case COLUMN_DEF: // COLUMN_DEFAULT 
                return DSITypeUtilities.outputVarCharStringData("", data, offset, maxSize);
            case SQL_DATA_TYPE: // SQL_DATA_TYPE 
                {
                    int sqlType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
                    // Reports the verbose form of the concise type code computed on the line
                    // above.
                    data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(sqlType));
                    return false;
                }
            case SQL_DATETIME_SUB: // SQL_DATETIME_SUB 
                {
                    int sqlType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
                    short datetimeSub = TypeUtilities.getIntervalCodeFromConciseType(sqlType);
                    // An interval code of 0 means the type has none, and the column is then
                    // reported as SQL NULL rather than as 0.
                    if (0 == datetimeSub) {
                        data.setNull(Types.SMALLINT);
                    } else {
                        data.setSmallInt(datetimeSub);
                    }
                    return false;
                }
            case CHAR_OCTET_LENGTH: // CHAR_OCTET_LENGTH 
                {
                    int sqlType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
                    // Only character and binary types report an octet length, and they all get the
                    // same fixed value; every other type gets NULL.
                    if (!TypeUtilities.isCharacterOrBinaryType(sqlType)) {
                        data.setNull(Types.INTEGER);
                    } else {
                        data.setInteger(100000);
                    }
                    return false;
                }
                
            case ORDINAL_POSITION: // ORDINAL_POSITION 
                // The position is 1-based: indexOf gives the 0-based place of the current pair in
                // its table's column list, so the third column reports 3.
                data.setInteger(m_curTable.getColumns().indexOf(m_curCol) + 1);
                return false;
            case IS_NULLABLE: // IS_NULLABLE
                return DSITypeUtilities.outputVarCharStringData("YES", data, offset, maxSize);

            case USER_DATA_TYPE: // USER_DATA_TYPE
                data.setSmallInt(0);
                return false;

            case IS_AUTOINCREMENT: // "IS_AUTOINCREMENT"
                return DSITypeUtilities.outputVarCharStringData("NO", data, offset, maxSize);
            case IS_GENERATEDCOLUMN: // "IS_GENERATEDCOLUMN"
                return DSITypeUtilities.outputVarCharStringData("NO", data, offset, maxSize);
            default:
                // Any tag without its own case raises the driver's METADATA_COLUMN_NOT_FOUND
                // error, which names the tag.
                throw ULDriver.s_ULMessages.createGeneralException(
                    ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                    new String[]{columnTag.toString()});
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // True while the current table still has columns or another table remains; that remaining
        // table may have no columns, so moveToNextRow can still return false.
        return m_tableIter.hasNext() || (m_colIter != null && m_colIter.hasNext());
    }

    @Override
	public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        // On the first move, or on the first move after closeCursor, both iterators restart from
        // the first table.
        if (!m_isFetching) {
            m_isFetching = true;
            m_tableIter = m_tables.iterator();
            if (m_tableIter.hasNext()){
            	m_curTable = m_tableIter.next();
            	m_colIter = m_curTable.getColumns().iterator();
            }
        }
        if (m_colIter != null && m_colIter.hasNext()){
        	m_curCol = m_colIter.next();
        	return true;
        } else if (m_tableIter.hasNext()) { 
            m_curTable = m_tableIter.next();
        	m_colIter = m_curTable.getColumns().iterator();
            if (m_colIter.hasNext()){
                m_curCol = m_colIter.next();
                return true;
            }
        	// else it's an empty table with no columns: go on with the next table
            return moveToNextRow();
        }
        // Reached only when no column and no table remain.
        return false;
	}

	/**
	 * Only logs its entry; the constructor calls it after the tables are loaded.
	 */
	private void initializeData() {
		LogUtilities.logFunctionEntrance(m_logger);
    }
}
