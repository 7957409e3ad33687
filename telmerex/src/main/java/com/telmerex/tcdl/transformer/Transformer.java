/*
 * Minimal transformer contract: a numeric target language setting and a transform of one source
 * file into a target directory.
 */
package com.telmerex.tcdl.transformer;

import com.telmerex.deployer.ProcessingException;

import java.io.File;

public interface Transformer {

    public void setTargetLanguage(int targetLanguage);

    public File transform(String itemURI, File sourceFile, String charsetName, File targetDirectory)
        throws ProcessingException;

}
