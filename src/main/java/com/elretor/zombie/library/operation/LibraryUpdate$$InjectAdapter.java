/*
 * Dagger member injection for LibraryUpdate, which Dagger cannot construct itself. attach asks the
 * linker for one binding per injected field, plus the member binding of its Operation superclass.
 * getDependencies reports every one of them as a member-injection dependency. injectMembers then
 * copies each resolved instance into the matching package-visible field of LibraryUpdate and hands
 * the object to the superclass binding. attach must run first, because the binding fields stay
 * null until then.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.model.FolioFactory;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.purchasing.PurchasingServiceFactory;
import com.elretor.zombie.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Each Binding field holds the linker's resolved binding for one field of LibraryUpdate; supertype
 * covers whatever Operation itself injects.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // The null provide key makes this a members-only binding, so instances must be created
    // elsewhere and passed in. The false flag marks it as not a singleton.
    super(null, "members/com.elretor.zombie.library.operation.LibraryUpdate", false, com.elretor.zombie.library.operation.LibraryUpdate.class);
  }

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.zombie.persistence.PersistenceManager", com.elretor.zombie.library.operation.LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.elretor.zombie.purchasing.PurchasingServiceFactory", com.elretor.zombie.library.operation.LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.zombie.entitlement.EntitlementService", com.elretor.zombie.library.operation.LibraryUpdate.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.elretor.zombie.utils.RenditionUtils", com.elretor.zombie.library.operation.LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.elretor.zombie.distribution.DistributionService", com.elretor.zombie.library.operation.LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.elretor.zombie.model.FolioFactory", com.elretor.zombie.library.operation.LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", com.elretor.zombie.library.operation.LibraryUpdate.class);
    // The extra false flag lets Operation have no injected members of its own without failing the
    // link.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", com.elretor.zombie.library.operation.LibraryUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because no constructor is injected; every dependency is needed
    // only when members are injected.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.elretor.zombie.library.operation.LibraryUpdate object) {
    // Each get() returns an instance from the binding resolved in attach, so calling this before
    // attach would throw a NullPointerException.
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Superclass fields are filled after the subclass fields.
    supertype.injectMembers(object);
  }

}
