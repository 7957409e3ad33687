/*
 * Chooses the TCDLProcessor for a transformer class name. The class is first loaded with
 * Class.forName. A class assignable to com.telmerex.transformer.Transformer gets the
 * reflection-based legacy processor; any other class is instantiated directly and configured from
 * tcdl-conf.xml. Failures in both loading and creation come back as ConfigurationException.
 */
package com.telmerex.tcdl.transformer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.deployer.ProcessingException;

public class TCDLProcessorProvider {

    public static TCDLProcessor forClassName(final String transformerClassName) throws ConfigurationException {

        TCDLProcessor result;
        Class clazz;
        try {
            clazz = Class.forName(transformerClassName);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException(
                "ClassNotFoundException; Could not load Transformer class : " + transformerClassName, e);
        }
        try {
            // This checks com.telmerex.transformer.Transformer, not the Transformer interface in
            // this package.
            if (com.telmerex.transformer.Transformer.class.isAssignableFrom(clazz)) {
                result = new TCDLLegacyTransformProcessor(transformerClassName);

            } else {
                // The constructor instantiates the class through its no-argument constructor, and
                // an instantiation failure arrives here as ProcessingException.
                result = new TCDLTransformProcessor(clazz);
                final Configuration tcdlConfiguration =
                    new XMLConfigurationReader().readConfiguration("tcdl-conf.xml");
                result.configure(tcdlConfiguration);
            }

        } catch (ProcessingException e) {
            throw new ConfigurationException("Unable to create Transformer " + transformerClassName, e);
        }
        return result;
    }

}
