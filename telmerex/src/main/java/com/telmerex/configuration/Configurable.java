package com.telmerex.configuration;

/**
 * Implemented by components that are set up from a configuration element.
 */
public interface Configurable {

    void configure(Configuration configuration) throws ConfigurationException;
}
