/*
 * Lets a Dagger object graph fill the injected fields of an existing LoadPreview; it has no
 * provide key and no get(), so it never builds one. attach resolves a binding for each of the four
 * field types, plus the members binding of Operation. getDependencies reports all five as
 * members-injection dependencies. injectMembers copies one instance from each binding into the
 * target's fields, then hands the same object to the Operation binding so the inherited fields are
 * set too. attach must run before injectMembers, because the binding fields stay null until then.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.library.model.LibraryModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<LoadPreview>} that injects the members of {@link LoadPreview}; it cannot construct instances itself.
 */
@SuppressWarnings("all")
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {

    private Binding<ImageLoader> _imageloader;
    private Binding<DistributionService> _distributionService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<FolioViewUtils> _folioViewUtils;
    /**
     * Members binding of the superclass, kept so that the fields Operation declares are injected
     * along with this class's own.
     */
    private Binding<Operation> supertype;

    public LoadPreview$$InjectAdapter() {
        // The null provide key and the members key mean the graph can only inject into a
        // LoadPreview that already exists; false marks the binding as not a singleton.
        super(null, "members/com.elretor.zombie.library.operation.LoadPreview", false, LoadPreview.class);
    }

    @Override
    public void attach(Linker linker) {
        _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.elretor.zombie.distribution.DistributionService", LoadPreview.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", LoadPreview.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elretor.zombie.folioview.controller.FolioViewUtils", LoadPreview.class);

        // Requested by the members key rather than a type key, because only Operation's fields are
        // wanted here, not a new Operation instance.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", LoadPreview.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_imageloader);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(LoadPreview object) {
        object._imageloader = _imageloader.get();
        object._distributionService = _distributionService.get();
        object._libraryModel = _libraryModel.get();
        object._folioViewUtils = _folioViewUtils.get();

        // Runs after the subclass fields are set, and fills the manager, signal factory and
        // executor that Operation declares.
        supertype.injectMembers(object);
    }
}
