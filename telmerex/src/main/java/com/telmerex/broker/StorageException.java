package com.telmerex.broker;

/**
 * Raised when content delivery storage cannot be reached or written.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
