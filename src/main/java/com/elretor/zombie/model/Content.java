package com.elretor.zombie.model;

import com.elretor.zombie.library.operation.OperationOwner;
import com.elretor.zombie.persistence.Persistable;

/**
 * Base interface for things that can be managed by a Library
 *
 * @param <T>
 */
public interface Content<T> extends OperationOwner, Persistable {
    /**
     * Gets the download size of the Content.
     * @return the download size of the Content.
     */
    long getDownloadSize();

    /**
     * Identifier of this item's local storage; ContentImpl uses it as the database id and as the
     * directory name under a storage volume.
     */
    String getLocalStorageId();
}
