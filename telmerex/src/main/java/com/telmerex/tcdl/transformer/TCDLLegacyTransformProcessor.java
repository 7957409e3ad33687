/*
 * Wraps a transformer class name so it can be used as a TCDLProcessor. Each transformItem call
 * creates a fresh TransformProcessor through ReflectionUtil, passing the stored class name along,
 * and hands it the source file, the charset and the storage's byte reader and writer functions.
 * Because configure and the language setters do nothing, the order in which they are called makes
 * no difference. The two exception types caught around the reflective load and the transform are
 * both rewrapped as ProcessingException.
 */
package com.telmerex.tcdl.transformer;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transformer.TCDLTransformerException;
import com.telmerex.transformer.TransformProcessor;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used when the configured class is a com.telmerex.transformer.Transformer. All work goes to a
 * legacy processor loaded by reflection; language settings and configuration have no effect in
 * this mode.
 */
public class TCDLLegacyTransformProcessor implements TCDLProcessor, Configurable {

    private final static Logger LOG = LoggerFactory.getLogger(TCDLLegacyTransformProcessor.class);

    /**
     * The fully qualified name is only stored here; it is not loaded or checked until
     * transformItem runs.
     */
    private final String className;

    /**
     * The body only stores the name and logs, so a name that cannot be used shows up only when
     * transformItem runs.
     */
    public TCDLLegacyTransformProcessor(final String className) throws ProcessingException {
        this.className = className;
        LOG.info("TCDL in backward compatibility mode");
    }

    public void configure(Configuration tcdlConfiguration) throws ConfigurationException {
        // there is nothing to configure here in the backwards compatibility mode
    }

    public void setDynamicComponentLanguage(String dcpLanguage) {
    }

    public void setTargetLanguage(Integer targetLanguage) {
    }

    public File transformItem(String itemURI,
                              File transformFile,
                              final String charsetName,
                              TransformerBinaryStorage binaryStorage)
        throws ProcessingException {

        LOG.debug("Transforming file {}, source encoding {}.", transformFile.getAbsolutePath(), charsetName);
        try {
            // A new TransformProcessor is created on every call, with the object array holding
            // className supplied for its creation; nothing is cached between items.
            final TransformProcessor transformProcessor = (TransformProcessor) ReflectionUtil.loadClassInstance(
                "com.telmerex.transformer.TransformProcessor", TransformProcessor.class,
                new Object[] {className});
            // itemURI is not passed on. The processor reads and writes through the storage's byte
            // functions rather than through directories created here.
            return transformProcessor.transformItem(transformFile, charsetName,
                binaryStorage.fileReader(),
                binaryStorage.fileWriter());

        } catch (TCDLTransformerException e) {
            throw new ProcessingException("Backwards compatible TCDL: TCDLTransformerException ", e);
        } catch (TelmerexReflectionException e) {
            throw new ProcessingException("Backwards compatible TCDL: TelmerexReflectionException ", e);
        }
    }

}
