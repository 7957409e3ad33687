/*
 * TCDLProcessorProvider returns this contract. The configure and language setters prepare a
 * processor, and then transformItem turns one source file into a transformed file, doing its I/O
 * through the given storage.
 */
package com.telmerex.tcdl.transformer;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.ProcessingException;

import java.io.File;

public interface TCDLProcessor extends Configurable {

    void configure(Configuration configuration) throws ConfigurationException;

    void setDynamicComponentLanguage(String dcpLanguage);

    void setTargetLanguage(Integer targetLanguage);

    File transformItem(String itemURI,
                       File transformFile,
                       String charsetName,
                       TransformerBinaryStorage binaryStorage
    ) throws ProcessingException;

}
