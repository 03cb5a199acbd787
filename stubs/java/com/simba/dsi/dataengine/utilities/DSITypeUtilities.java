// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.utilities;

public class DSITypeUtilities {
    /**
     * Puts the part of value from offset, at most maxLength characters (all when negative), into
     * data; returns true when more of it remains.
     */
    public static boolean outputVarCharStringData(String value, DataWrapper data, long offset, long maxLength) {
        if (value == null) {
            data.setNull(java.sql.Types.VARCHAR);
            return false;
        }
        int start = (int) Math.min(offset, value.length());
        int end = maxLength < 0 ? value.length() : (int) Math.min(value.length(), start + maxLength);
        data.setVarChar(value.substring(start, end));
        return end < value.length();
    }
}
