// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.utilities;

import java.sql.JDBCType;
import java.sql.Types;

/** SQL type codes are those of java.sql.Types. */
public class TypeUtilities {
    /** The code of a SQL type name such as "VARCHAR" or "DECIMAL". */
    public static short getTypeForSqlTypeString(String typeName) {
        return JDBCType.valueOf(typeName).getVendorTypeNumber().shortValue();
    }

    public static boolean isIntegerType(int type) {
        return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT;
    }

    public static boolean isExactNumericType(int type) {
        return type == Types.DECIMAL || type == Types.NUMERIC;
    }

    public static boolean isApproximateNumericType(int type) {
        return type == Types.REAL || type == Types.FLOAT || type == Types.DOUBLE;
    }

    public static boolean isDateTimeType(int type) {
        return type == Types.DATE || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE;
    }

    public static boolean isTimeType(int type) {
        return type == Types.TIME || type == Types.TIME_WITH_TIMEZONE;
    }

    public static boolean isCharacterOrBinaryType(int type) {
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.NCHAR
                || type == Types.NVARCHAR || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
    }

    /** Date and time types share the verbose type 9 (SQL_DATETIME); others keep their own. */
    public static short getVerboseTypeFromConciseType(int type) {
        return (short) (isDateTimeType(type) || isTimeType(type) ? 9 : type);
    }

    /** The datetime subcode: 1 date, 2 time, 3 timestamp, 0 for other types. */
    public static short getIntervalCodeFromConciseType(int type) {
        switch (type) {
            case Types.DATE:
                return 1;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return 2;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 3;
            default:
                return 0;
        }
    }
}
