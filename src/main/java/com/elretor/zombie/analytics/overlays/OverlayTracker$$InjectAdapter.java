/*
 * Dagger members-injection binding that fills OverlayTracker's two injected fields. The linker
 * calls attach first, which looks up the FolioViewUtils and TrackerService bindings by key.
 * getDependencies then reports both as members-injection dependencies. injectMembers copies each
 * binding's current value into an existing tracker instance.
 */
package com.elretor.zombie.analytics.overlays;

import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for {@code com.elretor.zombie.analytics.overlays.OverlayTracker}.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker>
        implements MembersInjector<OverlayTracker> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public OverlayTracker$$InjectAdapter() {
        // A null provision key with the members/ key means this binding only injects into
        // instances that already exist and never constructs one. The false argument marks it as
        // not a singleton.
        super(null, "members/com.elretor.zombie.analytics.overlays.OverlayTracker", false, com.elretor.zombie.analytics.overlays.OverlayTracker.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependencies.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elretor.zombie.folioview.controller.FolioViewUtils", com.elretor.zombie.analytics.overlays.OverlayTracker.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.elretor.zombie.analytics.TrackerService", com.elretor.zombie.analytics.overlays.OverlayTracker.class);
    }

    /**
     * Returns the binding's transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(OverlayTracker object) {
        // Assigns the package-private and protected fields directly, which works because this
        // adapter sits in the same package. attach must have run first, or the binding fields are
        // still null.
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
