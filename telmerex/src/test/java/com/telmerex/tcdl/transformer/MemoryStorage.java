/*
 * Holds a transform's files in a HashMap keyed by File, so tests seed a source with with, run a
 * transformer against this storage and read results back with text. Raw bytes pass through
 * fileReader and fileWriter; text output goes to a fresh StringWriter that flushWriter stores
 * under its file.
 */
package com.telmerex.tcdl.transformer;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Keeps the files of a transform in memory, as a caller's storage that is not the file system.
 */
class MemoryStorage implements TransformerBinaryStorage {

    final Map<File, byte[]> files = new HashMap<>();

    MemoryStorage with(File file, String text) {
        files.put(file, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    String text(File file) {
        return new String(files.get(file), StandardCharsets.UTF_8);
    }

    public Function<File, byte[]> fileReader() {
        return files::get;
    }

    public BiConsumer<File, byte[]> fileWriter() {
        return files::put;
    }

    public BiFunction<File, String, Writer> getWriter() {
        // The charset is ignored: flushWriter always encodes the text as UTF-8.
        return (file, charset) -> new StringWriter();
    }

    public BiConsumer<Writer, File> flushWriter() {
        return (writer, file) -> with(file, writer.toString());
    }

    public void createDirectories(Path... directories) {
    }
}
