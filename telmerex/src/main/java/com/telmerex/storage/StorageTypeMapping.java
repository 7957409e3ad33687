package com.telmerex.storage;

/**
 * Names of the storage types a DAO can be asked for.
 */
public final class StorageTypeMapping {

    public static final String DYNAMIC_LINK = "DynamicLink";

    private StorageTypeMapping() {
    }
}
