/*
 * Fills the four service fields of a FolioPurchase operation for Dagger, then lets the Operation
 * members binding handle the inherited fields. The linker resolves each binding in attach, which
 * must run before getDependencies or injectMembers, since both read those fields. Each binding is
 * requested with FolioPurchase as the type that needs it.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger adapter for injecting FolioPurchase fields
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase>
        implements MembersInjector<FolioPurchase> {
    /**
     * Each field holds a linker-resolved binding, not the service itself; the service comes from
     * get() at injection time.
     */
    private Binding<EntitlementService> _entitlementService;
    private Binding<TrackerService> _trackerService;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<Operation> supertype;

    public FolioPurchase$$InjectAdapter() {
        // The null provide key means this adapter injects an existing instance and never builds
        // one.
        super(null, "members/com.elretor.zombie.library.operation.FolioPurchase", false, FolioPurchase.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding(
            "com.elretor.zombie.entitlement.EntitlementService", FolioPurchase.class);
        _trackerService = (Binding<TrackerService>)linker.requestBinding(
            "com.elretor.zombie.analytics.TrackerService", FolioPurchase.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding(
            "com.elretor.zombie.purchasing.PurchasingServiceFactory", FolioPurchase.class);
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding(
            "com.elretor.zombie.persistence.PersistenceManager", FolioPurchase.class);
        // The extra flags keep linking from failing if Operation has nothing to inject.
        supertype = (Binding<Operation>)linker.requestBinding(
            "members/com.elretor.zombie.library.operation.Operation", FolioPurchase.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into injectMembersBindings and none into getBindings, because they are used
        // only to fill fields of an existing instance.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FolioPurchase object) {
        // Each get() is called on every injection, so the binding decides whether the same service
        // instance is shared.
        object._entitlementService = _entitlementService.get();
        object._trackerService = _trackerService.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._persistenceManager = _persistenceManager.get();
        // Runs last, after the four subclass fields are set.
        supertype.injectMembers(object);
    }
}
