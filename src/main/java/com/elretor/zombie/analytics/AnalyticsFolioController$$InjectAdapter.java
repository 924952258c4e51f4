/*
 * Supplies AnalyticsFolioController instances to the Dagger object graph. attach requests bindings
 * for FolioViewUtils and TrackerService, and getDependencies reports both as field dependencies.
 * get constructs the controller and then fills both fields through injectMembers. attach must run
 * before get or injectMembers, because both read the bindings it stores.
 */
package com.elretor.zombie.analytics;

import com.elretor.zombie.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AnalyticsFolioController}'s constructor
 * to set up dependency injection.
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController>
        implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;


    public AnalyticsFolioController$$InjectAdapter() {
        super(
            "com.elretor.zombie.analytics.AnalyticsFolioController",
            "members/com.elretor.zombie.analytics.AnalyticsFolioController",
            true,
            AnalyticsFolioController.class);
    }


    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
            "com.elretor.zombie.folioview.controller.FolioViewUtils",
            AnalyticsFolioController.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding(
            "com.elretor.zombie.analytics.TrackerService",
            AnalyticsFolioController.class);
    }


    @Override
    public void getDependencies(
            Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // Both dependencies are injected into fields rather than the constructor, so they belong
        // in injectMembersBindings and getBindings stays empty.
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }


    @Override
    public AnalyticsFolioController get() {
        AnalyticsFolioController result = new AnalyticsFolioController();
        injectMembers(result);
        return result;
    }


    @Override
    public void injectMembers(AnalyticsFolioController object) {
        // Each get() on these bindings resolves the dependency from the graph; both fields have
        // package visibility, so they are assigned directly.
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }

}
