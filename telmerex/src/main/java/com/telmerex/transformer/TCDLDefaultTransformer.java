/*
 * Turns a TCDL file into output by reading it as one string and passing it, together with a
 * Writer, to the inherited process method of TCDLTransformer. The storage-aware transform does all
 * of its I/O through TransformerBinaryStorage functions, while the deprecated variant reads and
 * writes local files directly. Both write a file with the source's name in the target directory
 * and return it. Checked failures surface as ProcessingException naming the destination file.
 */
package com.telmerex.transformer;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.tcdl.TCDLTransformer;
import com.telmerex.tcdl.transformer.TransformerBinaryStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCDLDefaultTransformer extends TCDLTransformer implements FileTransformer {

    private static final Logger LOG = LoggerFactory.getLogger(TCDLDefaultTransformer.class);

    public File transform (String itemURI, File file, String charsetName, File dest,
                           TransformerBinaryStorage binaryStorage)
            throws ProcessingException
    {

        LOG.debug("TCDLDefaultTransformer::transform({}, {}, {}, {} ...)", itemURI, file, charsetName, dest);

        // The output keeps the source file's name; for example, source a/page.tcdl with dest
        // out/transformed gives out/transformed/page.tcdl.
        final File destinationFile = new File(dest, file.getName());
        // The writer is opened before the input is read. It is closed on leaving the block, which
        // happens after flushWriter on success and also when transform throws.
        try (
            final Writer writer = binaryStorage.getWriter().apply(destinationFile, charsetName)
        ) {
            byte[] inputBytes = binaryStorage.fileReader().apply(file);
            // Decodes with charsetName, as the writer encodes; without one, the platform default.
            String input = charsetName != null && !charsetName.isEmpty() ? new String(inputBytes, charsetName) : new String(inputBytes);
            transform(itemURI, input, writer);

            // The storage's flush step runs before the writer is closed, and an exception from
            // transform skips it.
            binaryStorage.flushWriter().accept(writer, destinationFile);

        } catch (TCDLTransformerException e) {
            throw new ProcessingException("Could not transform tcdl file " + destinationFile.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new ProcessingException("Unable to write destination file " + destinationFile.getAbsolutePath(), e);
        }

        return destinationFile;
    }

    /**
     * null is passed as the third argument of process. A ProcessingException from process becomes
     * a TCDLTransformerException, which both file-based callers turn back into a
     * ProcessingException.
     */
    public void transform(String itemURI, final String input, final Writer writer) throws TCDLTransformerException {
        try {
            super.process(itemURI, input, null, writer);
        } catch (ProcessingException e) {
            throw new TCDLTransformerException("Could not transform tcdl input string ", e);
        }
    }

    @Deprecated
    public File transform(String itemURI, File file, String charsetName, File dest) throws ProcessingException {
        final File destinationFile = new File(dest, file.getName());
        try {
            final String input = readFileAsString(file, charsetName);
            // The writer is closed at the end of the inner block. An IOException raised when
            // opening or closing it, including an unsupported charset, lands in the outer catch.
            try (final Writer writer = getWriter(destinationFile, charsetName)
            ) {
                transform(itemURI, input, writer);
            }
        } catch (TCDLTransformerException e) {
            throw new ProcessingException("Could not transform tcdl file " + destinationFile.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new ProcessingException("Unable to write destination file " + destinationFile.getAbsolutePath(), e);
        }

        return destinationFile;
    }

    /**
     * Opening creates or truncates the destination file. FileOutputStream throws
     * FileNotFoundException if the file cannot be opened, and an unknown charset name throws
     * UnsupportedEncodingException.
     */
    private Writer getWriter (final File destinationFile, final String charsetName)
        throws FileNotFoundException, UnsupportedEncodingException {
        final Writer result;
        // Null or an empty name selects the platform default, as in readFileAsString.
        if (charsetName != null && !charsetName.isEmpty()) {
            // use the given charset for the target file
            result = new OutputStreamWriter(new FileOutputStream(destinationFile), charsetName);
        } else {
            // use the platform default charset
            result = new OutputStreamWriter(new FileOutputStream(destinationFile));
        }
        return result;
    }

    private String readFileAsString (final File file, final String charsetName)
        throws TCDLTransformerException {

        // The resolved name is the one reported in the unsupported-encoding message below.
        final String resultCharset = charsetName != null && !charsetName.isEmpty()
            ? charsetName : Charset.defaultCharset().name();
        final String result;
        try (
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(inputStream, resultCharset);
            BufferedReader bufReader = new BufferedReader(reader)
        ){
            // Read whole, so line terminators are kept as they are.
            final StringWriter content = new StringWriter();
            bufReader.transferTo(content);
            result = content.toString();
        } catch (UnsupportedEncodingException e) {
            // This catch must come before the IOException one, because
            // UnsupportedEncodingException extends IOException and a later catch would not
            // compile.
            throw new TCDLTransformerException("Unable to read source file, unsupported encoding: " + resultCharset);

        } catch (IOException e) {
            throw new TCDLTransformerException("Unable to read source file " + file.getAbsolutePath(), e);
        }
        return result;

    }
}
