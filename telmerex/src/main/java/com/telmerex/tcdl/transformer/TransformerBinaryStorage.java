/*
 * Provides file I/O for transformers as function objects: whole-file byte reads and writes, a
 * Writer opened for a file and charset, a step that finishes that Writer for its file, and
 * directory creation.
 */
package com.telmerex.tcdl.transformer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface TransformerBinaryStorage {

    public abstract Function<File, byte[]> fileReader();

    public abstract BiConsumer<File, byte[]> fileWriter();

    public abstract BiFunction<File, String, Writer> getWriter();

    public abstract BiConsumer<Writer, File> flushWriter();

    public abstract void createDirectories(Path... directories) throws IOException;

}
