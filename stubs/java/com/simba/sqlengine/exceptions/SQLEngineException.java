// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.sqlengine.exceptions;

import com.simba.support.exceptions.ErrorException;

public class SQLEngineException extends ErrorException {
    public SQLEngineException(String message) {
        super(message);
    }
}
