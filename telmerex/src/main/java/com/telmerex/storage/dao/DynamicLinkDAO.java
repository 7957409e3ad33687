package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stores the link targets of each item: one file per item, named after the item URI, holding one
 * target URI per line in sorted order.
 */
public class DynamicLinkDAO {

    private final File folder;

    public DynamicLinkDAO(File folder) {
        this.folder = folder;
    }

    /**
     * Replaces the stored targets of the item.
     */
    public void store(TCMURI item, Set<TCMURI> targets) throws StorageException {
        Set<String> lines = new TreeSet<String>();
        for (TCMURI target : targets) {
            lines.add(target.toString());
        }
        File file = new File(folder, item.toString().replace(':', '_'));
        try {
            Files.createDirectories(folder.toPath());
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StorageException("Unable to store link targets in " + file, e);
        }
    }
}
