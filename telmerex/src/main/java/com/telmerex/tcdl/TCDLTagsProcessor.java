package com.telmerex.tcdl;

import com.telmerex.deployer.ProcessingException;

import java.io.Writer;
import java.util.Map;

/**
 * Processes TCDL tag elements.
 * <p/>
 * <p/>
 * <p/>
 */
public interface TCDLTagsProcessor {

    /**
     * Process the TCDL elements.
     *
     * @param itemURI      the identification of the item, can be null
     * @param input        the XML input, can be null
     * @param variablesMap variables available for the tag handler
     * @param target       the built script document
     * @throws ProcessingException if something goes wrong during processing.
     */
    public void process(String itemURI, String input, Map<String, String> variablesMap, Writer target) throws ProcessingException;


    /**
     * Set the target language, voiding the value provided by the configuration.
     *
     * @param languageId the ID of the output language; 3 selects jsp, 4 none and 6 rel, other
     *                   values result in .net output.
     */
    public void setTargetLanguage(int languageId);
}
