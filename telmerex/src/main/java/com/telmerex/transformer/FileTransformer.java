package com.telmerex.transformer;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.tcdl.transformer.TransformerBinaryStorage;

import java.io.File;

/**
 * TCDLTransformProcessor creates implementations with newInstance(), so they need an accessible
 * no-arg constructor.
 */
public interface FileTransformer {

    /**
     * Receives 3, 4, 5 or 6 from setDynamicComponentLanguage, or any value passed through
     * setTargetLanguage.
     */
    public void setTargetLanguage(int targetLanguage);

    /**
     * Use {@link com.telmerex.tcdl.transformer.TransformerBinaryStorage} parameter variant of this method.
     */
    @Deprecated
    public File transform(String itemURI, File sourceFile, String charsetName, File targetDirectory)
        throws ProcessingException;

    /**
     * This variant of transformation method allow for binary handling of input and output of objects of interest
     * into different storages.
     */
    public File transform(String itemURI,
                          File sourceFile,
                          String charsetName,
                          File targetDirectory,
                          TransformerBinaryStorage binaryStorage
    ) throws ProcessingException;

}
