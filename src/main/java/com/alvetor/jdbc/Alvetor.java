/*
 * Holds names used throughout the driver: the row-deletion choice passed whenever result text is
 * added, and the translation from the service's column type strings to SQL type names, which type
 * metadata then turns into type codes.
 */
package com.alvetor.jdbc;

import java.util.Locale;

/**
 * Names shared across the driver: how result rows are kept, and how the service's column types
 * map to SQL types.
 */
public class Alvetor {

    /**
     * Which rows of a result text are dropped when it is added; DeleteNone keeps every row.
     */
    public enum DeleteRow {
        DeleteNone
    }

    /**
     * Maps a type string of the service, in its Hive or Presto spelling and with any length or
     * type arguments ("varchar(10)", "decimal(10,2)", "array<int>"), to the SQL type name that
     * TypeUtilities reads. Unknown types are read as VARCHAR.
     */
    public static String getSQLDataTypeFromAlvetorDataType(String type) {
        // Keeps only the leading word, lower-cased, cutting at the first '(', '<' or whitespace: "
        // Decimal(10,2) " trims and lowers to "decimal(10,2)" and splits to "decimal", and
        // "array<int>" gives "array". The limit of 2 stops after the first cut. An empty string
        // gives an empty base, which falls to VARCHAR, and a null type throws
        // NullPointerException.
        String baseType = type.trim().toLowerCase(Locale.ROOT).split("[(<\\s]", 2)[0];
        switch (baseType) {
            case "tinyint":
                return "TINYINT";
            case "smallint":
                return "SMALLINT";
            case "int":
            case "integer":
                return "INTEGER";
            case "bigint":
                return "BIGINT";
            case "float":
            case "real":
                return "REAL";
            case "double":
                return "DOUBLE";
            case "decimal":
                return "DECIMAL";
            case "boolean":
                return "BOOLEAN";
            case "char":
                return "CHAR";
            case "date":
                return "DATE";
            case "time":
                return "TIME";
            case "timestamp":
                return "TIMESTAMP";
            case "binary":
            case "varbinary":
                return "VARBINARY";
            case "array":
                return "ARRAY";
            case "map":
            // Map, struct and row all report STRUCT, so a Hive map carries the same code as a
            // struct.
            case "struct":
            case "row":
                return "STRUCT";
            default:
                // string, varchar and anything not named above
                return "VARCHAR";
        }
    }
}
