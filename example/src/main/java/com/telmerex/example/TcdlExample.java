/*
 * Command-line entry that either runs a TCDL file through a transformer looked up by class name,
 * or renders it with TCDLRenderer, and prints the resulting text to standard output. main checks
 * the arguments and the input file, then picks render or transform by the second argument.
 * LocalFiles gives the transformer plain local-file reading and writing. Rendering sets the
 * telmerex.runtime.data system property before the renderer is built, unless it is already set.
 */
package com.telmerex.example;

import com.telmerex.configuration.Configuration;
import com.telmerex.tcdl.TCDLRenderer;
import com.telmerex.tcdl.transformer.TCDLProcessor;
import com.telmerex.tcdl.transformer.TCDLProcessorProvider;
import com.telmerex.tcdl.transformer.TransformerBinaryStorage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Transforms a TCDL file (targets dotnet, jsp, none) or renders it (target render) and prints the
 * result. Rendering reads the runtime data from the folder named by telmerex.runtime.data, or else
 * from the folder "data" beside the input file.
 */
public final class TcdlExample {

    private TcdlExample() {
    }

    public static void main(String[] args) {
        // Exactly two arguments are accepted, the second being one of the four target names;
        // anything else exits with status 2, while an unreadable input or any later failure exits
        // with 1.
        if (args.length != 2 || !Arrays.asList("dotnet", "jsp", "none", "render").contains(args[1])) {
            System.err.println("usage: TcdlExample <file.tcdl> dotnet|jsp|none|render");
            System.exit(2);
        }
        Path input = Paths.get(args[0]).toAbsolutePath();
        if (!Files.isRegularFile(input) || !Files.isReadable(input)) {
            System.err.println("Cannot read input file " + args[0]);
            System.exit(1);
        }
        try {
            // print, not println, so the output is written exactly as produced, with no newline
            // added.
            System.out.print("render".equals(args[1]) ? render(input) : transform(input, args[1]));
            System.out.flush();
        } catch (Exception e) {
            System.err.println("Failed: " + e.getMessage());
            System.exit(1);
        }
    }

    private static String render(Path input) throws Exception {
        // The default applies only when the property is unset, so a value passed with -D wins; it
        // is set before the renderer is created or configured.
        if (System.getProperty("telmerex.runtime.data") == null) {
            System.setProperty("telmerex.runtime.data", input.resolveSibling("data").toString());
        }
        TCDLRenderer renderer = new TCDLRenderer();
        renderer.configure(new Configuration("TCDLEngine"));
        StringWriter out = new StringWriter();
        renderer.process(null, Files.readString(input), Collections.<String, String>emptyMap(), out);
        return out.toString();
    }

    private static String transform(Path input, String target) throws Exception {
        TCDLProcessor processor = TCDLProcessorProvider.forClassName("com.telmerex.deployer.TCDLTransformer");
        // Maps the target to the number the processor takes: "jsp" gives 3, "none" gives 4, and
        // "dotnet", the only other value main lets through, gives 0.
        processor.setTargetLanguage("jsp".equals(target) ? 3 : "none".equals(target) ? 4 : 0);
        File result = processor.transformItem(null, input.toFile(), "UTF-8", new LocalFiles());
        // The transformer returns the file it wrote; its content is read back with
        // Files.readString, which decodes UTF-8.
        return Files.readString(result.toPath());
    }

    /**
     * Storage on the local file system.
     */
    private static final class LocalFiles implements TransformerBinaryStorage {

        /**
         * Each IOException is wrapped in UncheckedIOException, since the functional interfaces
         * returned here cannot throw checked exceptions.
         */
        public Function<File, byte[]> fileReader() {
            return file -> {
                try {
                    return Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
        }

        public BiConsumer<File, byte[]> fileWriter() {
            return (file, bytes) -> {
                try {
                    Files.write(file.toPath(), bytes);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
        }

        public BiFunction<File, String, Writer> getWriter() {
            return (file, charset) -> {
                try {
                    // The caller owns the returned writer; flushWriter only flushes it, and
                    // nothing here closes it.
                    return new OutputStreamWriter(Files.newOutputStream(file.toPath()), charset);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
        }

        public BiConsumer<Writer, File> flushWriter() {
            return (writer, file) -> {
                try {
                    writer.flush();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
        }

        public void createDirectories(Path... directories) throws IOException {
            for (Path directory : directories) {
                Files.createDirectories(directory);
            }
        }
    }
}
