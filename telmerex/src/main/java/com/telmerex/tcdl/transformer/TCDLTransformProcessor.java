/*
 * Runs a FileTransformer instance built from a class. The constructor instantiates it once.
 * configure passes it the TCDLEngine section of the TCDL configuration when it is Configurable.
 * The language setters forward a numeric target language. transformItem creates a "transformed"
 * directory next to the source file and calls the storage-aware transform. The same transformer
 * instance is reused for every call, so a language setting stays in effect from one item to the
 * next.
 */
package com.telmerex.tcdl.transformer;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transformer.FileTransformer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCDLTransformProcessor implements TCDLProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TCDLTransformProcessor.class);

    private static final String OUTPUT_DIR = "transformed";

    /**
     * Set once by the constructor and shared by all later calls; it is non-null once construction
     * has returned normally.
     */
    private FileTransformer transformer = null;

    public TCDLTransformProcessor (final Class clazz) throws ProcessingException {
        transformer = getTransformer(clazz);
    }

    private static FileTransformer getTransformer (final Class transformerClass) throws ProcessingException {
        try {
            // Class.newInstance needs an accessible no-argument constructor; otherwise an
            // IllegalAccessException or InstantiationException is rethrown as ProcessingException.
            return (FileTransformer) transformerClass.newInstance();
        } catch (IllegalAccessException|InstantiationException e) {
            throw new ProcessingException("InstantiationException; Could not create Transformer: " +
                                          transformerClass.getName(), e);
        }
    }

    public void configure (final Configuration tcdlConfiguration) throws ConfigurationException {
        if (transformer instanceof Configurable) {
            // When the configuration has no /TCDLEngine section, an empty configuration named
            // TCDLEngine is passed instead, so a Configurable transformer is never handed null
            // here.
            Configuration mainConfig = ConfigurationHelper.getConfiguration(tcdlConfiguration, "/TCDLEngine");
            if (mainConfig == null)
                mainConfig = new Configuration("TCDLEngine");
            ((Configurable) transformer).configure(mainConfig);
        }
    }

    public void setDynamicComponentLanguage (final String dcpLanguage) {
        // maps the language prefix to the transformer's numeric target language code
        if (dcpLanguage != null && dcpLanguage.length() > 0) {
            if (dcpLanguage.startsWith("JSP")) {
                transformer.setTargetLanguage(3);
            } else if (dcpLanguage.startsWith("ASCX")) {
                transformer.setTargetLanguage(5);
            } else if (dcpLanguage.startsWith("REL")) {
                transformer.setTargetLanguage(6);
            } else {
                transformer.setTargetLanguage(4);
            }
        }
    }

    public void setTargetLanguage(Integer targetLanguage) {
        // The Integer is unboxed for setTargetLanguage(int), so a null argument throws
        // NullPointerException.
        transformer.setTargetLanguage(targetLanguage);
    }

    public File transformItem (String itemURI, File transformFile, final String charsetName,
                               TransformerBinaryStorage binaryStorage)
        throws ProcessingException {

        LOG.debug("Transforming file {} source encoding {}.", transformFile.getAbsolutePath(), charsetName);
        Path transformedSubDir;
        try {
            // The path is built by joining strings; for example, a source /deploy/item.tcdl gives
            // /deploy/transformed. A source File with no parent makes getParentFile() return null,
            // and this line then throws NullPointerException.
            transformedSubDir =
                Paths.get(transformFile.getParentFile().toPath() + File.separator + OUTPUT_DIR);
            // The storage creates the directory, not java.io.File. An IOException becomes
            // ProcessingException before any transform starts.
            binaryStorage.createDirectories(transformedSubDir);

        } catch (IOException e) {
            throw new ProcessingException("Could not create the directory for transformed files.", e);
        }

        // The transformer writes into the transformed directory, and whatever File it returns is
        // passed straight back to the caller.
        return transformer.transform(itemURI, transformFile, charsetName, transformedSubDir.toFile(),
            binaryStorage);

    }

}
