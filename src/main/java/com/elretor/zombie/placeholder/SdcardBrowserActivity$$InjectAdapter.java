package com.elretor.zombie.placeholder;

import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.library.FolioOpenController;
import com.elretor.zombie.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity>
        implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {
    private Binding<TrackerService> _trackerService;
    private Binding<FolioOpenController> _folioOpenController;
    private Binding<DpsActivity> supertype;

    public SdcardBrowserActivity$$InjectAdapter() {
        // Takes the provide key, the members-injection key, the singleton flag (false, so each
        // get() builds a new activity) and the class that requires the binding.
        super("com.elretor.zombie.placeholder.SdcardBrowserActivity",
                "members/com.elretor.zombie.placeholder.SdcardBrowserActivity",
                false,
                SdcardBrowserActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _trackerService = (Binding<TrackerService>)linker.requestBinding(
                "com.elretor.zombie.analytics.TrackerService", SdcardBrowserActivity.class);
        _folioOpenController = (Binding<FolioOpenController>)linker.requestBinding(
                "com.elretor.zombie.library.FolioOpenController", SdcardBrowserActivity.class);
        // Requests the members-injection binding of DpsActivity, so that superclass injection runs
        // for this class as well.
        supertype = (Binding<DpsActivity>)linker.requestBinding(
                "members/com.elretor.zombie.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_folioOpenController);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully-injected instance class using previously-configured
     * parameters as well as any injections this class requested.
     */
    @Override
    public SdcardBrowserActivity get() {
        SdcardBrowserActivity result = new SdcardBrowserActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@link javax.inject.Inject @Inject} annotated fields
     * and methods in the provided instance.
     */
    @Override
    public void injectMembers(SdcardBrowserActivity object) {
        object._trackerService = _trackerService.get();
        object._folioOpenController = _folioOpenController.get();
        // Superclass members are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
