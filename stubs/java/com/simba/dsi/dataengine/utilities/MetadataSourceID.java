// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.utilities;

/** The kinds of metadata calls. */
public enum MetadataSourceID {
    CATALOG_ONLY,
    SCHEMA_ONLY,
    CATALOG_SCHEMA_ONLY,
    TABLES,
    TABLETYPE_ONLY,
    COLUMNS,
    TYPE_INFO,
    PRIMARY_KEYS
}
