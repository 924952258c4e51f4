/*
 * Provides StorageLocationFactory to the Dagger 1 graph as a singleton. It builds the factory
 * through its no-argument constructor and injects nothing, so no dependencies are attached.
 */
package com.elretor.zombie.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link StorageLocationFactory}.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
        implements Provider<StorageLocationFactory> {
    public StorageLocationFactory$$InjectAdapter() {
        super("com.elretor.zombie.utils.StorageLocationFactory", "members/com.elretor.zombie.utils.StorageLocationFactory", true, StorageLocationFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StorageLocationFactory get() {
        StorageLocationFactory result = new StorageLocationFactory();
        return result;
    }

}
