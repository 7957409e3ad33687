/*
 * Stand-in for the content-delivery runtime's data access, which can't be had here. The other
 * runtime stand-ins (linking, web.jsp, personalization) read their answers through this class
 * from plain text files in the folder named by the system property telmerex.runtime.data.
 */
package com.telmerex.runtime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes data files of "key=value" lines; a line is split at its first '=', and lines
 * that are empty or start with '#' are skipped. A missing file holds no entries.
 */
public final class RuntimeData {

    public static final String FOLDER_PROPERTY = "telmerex.runtime.data";

    private RuntimeData() {
    }

    public static Map<String, String> read(String fileName) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Path file = file(fileName);
        try {
            List<String> lines = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<String>();
            for (String line : lines) {
                int separator = line.indexOf('=');
                if (separator > 0 && !line.startsWith("#")) {
                    result.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    public static void write(String fileName, Map<String, String> entries) {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            lines.add(entry.getKey() + "=" + entry.getValue());
        }
        try {
            Files.write(file(fileName), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path file(String fileName) {
        String folder = System.getProperty(FOLDER_PROPERTY);
        if (folder == null) {
            throw new IllegalStateException("System property " + FOLDER_PROPERTY + " must name the runtime data folder");
        }
        return Paths.get(folder, fileName);
    }
}
