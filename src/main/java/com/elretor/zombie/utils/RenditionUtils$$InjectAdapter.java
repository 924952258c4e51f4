/*
 * Provides and injects RenditionUtils for the Dagger 1 object graph. attach looks up the bindings
 * for DeviceUtils, LibraryModel and FolioDescriptorUtils by class name, and getDependencies
 * reports all three as member-injection dependencies. get builds the object with its no-argument
 * constructor, then injectMembers copies each binding's value into the matching package-private
 * field. attach must run before get or injectMembers, because until then the binding fields are
 * null.
 */
package com.elretor.zombie.utils;

import com.elretor.zombie.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of {@link RenditionUtils}.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils>
        implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<LibraryModel> _libraryModel;
    private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

    public RenditionUtils$$InjectAdapter() {
        // The first key lets the graph provide the type and the second lets it inject members;
        // true marks the binding as singleton, matching the class's @Singleton annotation.
        super("com.elretor.zombie.utils.RenditionUtils", "members/com.elretor.zombie.utils.RenditionUtils", true, RenditionUtils.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        // Each binding is requested by its fully qualified class name, with RenditionUtils.class
        // as the requesting type.
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", RenditionUtils.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", RenditionUtils.class);
        _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.elretor.zombie.utils.FolioDescriptorUtils", RenditionUtils.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_folioDescriptorUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenditionUtils get() {
        RenditionUtils result = new RenditionUtils();
        // Fields are injected right after construction, so the returned instance always has all
        // three collaborators set.
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(RenditionUtils object) {
        object._deviceUtils = _deviceUtils.get();
        object._libraryModel = _libraryModel.get();
        object._folioDescriptorUtils = _folioDescriptorUtils.get();
    }

}
