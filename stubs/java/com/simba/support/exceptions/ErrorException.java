// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.support.exceptions;

public class ErrorException extends Exception {
    public ErrorException(String message) {
        super(message);
    }
}
