package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.DynamicLinkDAO;

import java.io.File;

/**
 * Gives the DAO for a storage type. Storage is a folder on the local file system named by the
 * system property {@value #STORAGE_FOLDER_PROPERTY}.
 */
public final class StorageManagerFactory {

    public static final String STORAGE_FOLDER_PROPERTY = "telmerex.storage.folder";

    private StorageManagerFactory() {
    }

    /**
     * @throws StorageException when no storage folder is configured or the type is unknown
     */
    public static Object getDAO(int publicationId, String type) throws StorageException {
        String folder = System.getProperty(STORAGE_FOLDER_PROPERTY);
        if (folder == null || folder.isEmpty()) {
            throw new StorageException("No storage configured: system property " + STORAGE_FOLDER_PROPERTY + " is not set");
        }
        if (!StorageTypeMapping.DYNAMIC_LINK.equals(type)) {
            throw new StorageException("Unknown storage type " + type);
        }
        return new DynamicLinkDAO(new File(folder, StorageTypeMapping.DYNAMIC_LINK));
    }
}
