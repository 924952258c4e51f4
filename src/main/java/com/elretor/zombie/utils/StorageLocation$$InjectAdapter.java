/*
 * Injects StorageUtils and FileUtils into an existing StorageLocation. attach resolves both
 * bindings by class name, getDependencies reports them, and injectMembers assigns the fields. No
 * Provider is implemented here, so instances are created by their own constructors, which ask the
 * application graph to inject them.
 */
package com.elretor.zombie.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link StorageLocation}.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation>
        implements MembersInjector<StorageLocation> {
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public StorageLocation$$InjectAdapter() {
        // The null provide key and the false singleton flag register this binding for member
        // injection only.
        super(null, "members/com.elretor.zombie.utils.StorageLocation", false, StorageLocation.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elretor.zombie.utils.StorageUtils", StorageLocation.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", StorageLocation.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(StorageLocation object) {
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
    }

}
