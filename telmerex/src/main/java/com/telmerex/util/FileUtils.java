/*
 * Holds the platform line separator as a shared constant; not instantiable.
 */
package com.telmerex.util;

/**
 * File related constants.
 */
public final class FileUtils {

    public static final String LINE_SEPARATOR = System.lineSeparator();

    private FileUtils() {
    }
}
