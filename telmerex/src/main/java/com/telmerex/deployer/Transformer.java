/*
 * Declares the TCDL transformer contract within the deployer package, with transform declared to
 * throw ProcessingException.
 */
package com.telmerex.deployer;

import java.io.File;

public interface Transformer extends com.telmerex.tcdl.transformer.Transformer {
    
    @Override
    void setTargetLanguage(int targetLanguage);
    @Override
    File transform(String publicationUri, File folder, String templateName, File overlayFolder) throws ProcessingException;
}
