/*
 * Creates StorageLocation objects for package code, hiding the constructors' checked exception.
 */
package com.elretor.zombie.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {
    @Inject public StorageLocationFactory() {}

    /**
     * Any IOException from setting up the directory yields null, so callers must check the result.
     */
    StorageLocation createStorageLocation(File file) {
        StorageLocation result = null;

        try {
            result = new StorageLocation(file);
        } catch (IOException e) {
        }

        return result;
    }

    StorageLocation createStorageLocation(String volumeId, long totalBytes) {
        return new StorageLocation(volumeId, totalBytes);
    }
}
