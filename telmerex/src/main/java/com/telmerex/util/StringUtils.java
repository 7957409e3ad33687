package com.telmerex.util;

/**
 * String helpers used by the transformers and code generators.
 */
public final class StringUtils {

    public static final String NEWLINE_CHARACTER = "\n";

    private StringUtils() {
    }

    /**
     * Replaces every occurrence of the search text; a null source gives null.
     */
    public static String replace(String source, String search, String replacement) {
        return (source == null) ? null : source.replace(search, replacement);
    }

    /**
     * @return true when every value is neither null nor empty
     */
    public static boolean isNotEmpty(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
