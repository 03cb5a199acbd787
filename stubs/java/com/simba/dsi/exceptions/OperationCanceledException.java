// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

/** The operation was cancelled; the message is the key and its parameters. */
public class OperationCanceledException extends ErrorException {
    public OperationCanceledException(int errorCode, String messageKey, String[] params) {
        super(messageKey + " " + String.join(", ", params));
    }
}
