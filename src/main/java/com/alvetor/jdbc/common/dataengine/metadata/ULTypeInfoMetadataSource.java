/*
 * Serves type-info metadata as a cursor over a fixed list of type names, Presto names or Hive
 * names depending on the interface. The host moves the cursor with moveToNextRow and reads the
 * columns of the current row with getMetadata. Each name's type code comes from mapping it through
 * Alvetor to a SQL type string and then through TypeUtilities. Closing only rewinds the cursor.
 */
package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.Nullable;
import com.simba.dsi.dataengine.utilities.TypeUtilities;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

/**
 * Serves one row per type of the interface's command type: its name, its SQL type code and that
 * it is nullable.
 */
public class ULTypeInfoMetadataSource implements IMetadataSource {
    /**
     * Each name is mapped by Alvetor, where one it does not know reports VARCHAR; "string" and
     * "varchar" both give VARCHAR.
     */
    private static final String[] HIVE_TYPES = {"tinyint", "smallint", "int", "bigint", "float", "double",
            "decimal", "boolean", "string", "varchar", "char", "date", "timestamp", "binary", "array", "map", "struct"};
    private static final String[] PRESTO_TYPES = {"tinyint", "smallint", "integer", "bigint", "real", "double",
            "decimal", "boolean", "varchar", "char", "date", "time", "timestamp", "varbinary", "array", "map", "row"};

    private final ILogger m_logger;
    private final String[] m_types;
    /**
     * Index of the current row, where -1 means before the first, so moveToNextRow must run before
     * getMetadata reads m_types[m_row].
     */
    private int m_row = -1;

    public ULTypeInfoMetadataSource(QInterface queryInterface, ILogger logger) {
        LogUtilities.logFunctionEntrance(logger, logger);
        m_logger = logger;
        m_types = queryInterface.isPrestoTypeInterface() ? PRESTO_TYPES : HIVE_TYPES;
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        closeCursor();
    }

    @Override
    public void closeCursor() {
        LogUtilities.logFunctionEntrance(m_logger);
        m_row = -1;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset,
                               long maxSize, DataWrapper data) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);
        switch (columnTag) {
            case DATA_TYPE_NAME:
                // offset and maxSize select the part of the name written, and the helper's return
                // value is passed straight back to the caller.
                return DSITypeUtilities.outputVarCharStringData(m_types[m_row], data, offset, maxSize);
            case DATA_TYPE:
                // On the Hive list, for example, "struct" maps to "STRUCT" and "string" to
                // "VARCHAR" before the code lookup.
                data.setSmallInt(TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_types[m_row])));
                return false;
            case NULLABLE:
                // Every type is reported nullable, and the value stored is the enum constant's
                // ordinal.
                data.setSmallInt(Nullable.NULLABLE.ordinal());
                return false;
            default:
                throw ULDriver.s_ULMessages.createGeneralException(
                        ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                        new String[]{columnTag.toString()});
        }
    }

    @Override
    public boolean hasMoreRows() {
        LogUtilities.logFunctionEntrance(m_logger);
        // True while a row remains after the current one; both lists hold 17 names, so with m_row
        // at 16 it is false.
        return m_row + 1 < m_types.length;
    }

    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Advances before testing, so the first call moves from -1 to row 0. After the last row it
        // returns false, and m_row stays past the list until closeCursor resets it.
        return ++m_row < m_types.length;
    }
}
