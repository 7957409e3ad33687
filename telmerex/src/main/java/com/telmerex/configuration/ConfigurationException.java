package com.telmerex.configuration;

/**
 * Raised when a configuration is missing a required value or cannot be read or applied.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
