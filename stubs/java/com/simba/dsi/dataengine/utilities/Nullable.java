// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.utilities;

public enum Nullable {
    NO_NULLS,
    NULLABLE,
    UNKNOWN
}
