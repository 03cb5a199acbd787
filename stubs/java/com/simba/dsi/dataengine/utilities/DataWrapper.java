// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.utilities;

/** Holds one value handed from a metadata source to the host. */
public class DataWrapper {
    private Object m_value;

    public Object getObject() {
        return m_value;
    }

    public void setSmallInt(int value) {
        m_value = (short) value;
    }

    public void setInteger(long value) {
        m_value = value;
    }

    public void setVarChar(String value) {
        m_value = value;
    }

    /** A null of the given SQL type. */
    public void setNull(int type) {
        m_value = null;
    }
}
