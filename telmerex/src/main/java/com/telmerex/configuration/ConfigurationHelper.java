package com.telmerex.configuration;

/**
 * Looks up nested configuration elements by path.
 */
public final class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    /**
     * Follows a path such as "/A/B" from the given element down through the first child of each name.
     *
     * @return the element at the end of the path, or null when a step is absent
     */
    public static Configuration getConfiguration(Configuration configuration, String path) {
        Configuration result = configuration;
        for (String step : path.split("/")) {
            if (result == null) {
                break;
            }
            if (!step.isEmpty()) {
                result = result.getChild(step);
            }
        }
        return result;
    }
}
