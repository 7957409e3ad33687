package com.telmerex.util;

/**
 * Raised when a class cannot be loaded or instantiated by name.
 */
public class TelmerexReflectionException extends Exception {

    public TelmerexReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
