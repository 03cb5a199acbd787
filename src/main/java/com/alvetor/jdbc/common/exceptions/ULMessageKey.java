/*
 * Lists the keys for general, storage, cancel, query failure, missing database, query log and
 * metadata column messages.
 */
package com.alvetor.jdbc.common.exceptions;

/**
 * Keys of the driver's messages; each key's text is in ULMessages.properties.
 */
public enum ULMessageKey {
    GeneralException,
    UnsupportedCloudStorageType,
    QUERY_CANCELLED,
    QUERY_FAILED,
    DATABASE_NOT_FOUND,
    EMPTY_QLOG,
    QLOG_PARSE_FAILURE,
    METADATA_COLUMN_NOT_FOUND
}
