// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class ParsingException extends ErrorException {
    public ParsingException(String message) {
        super(message);
    }
}
