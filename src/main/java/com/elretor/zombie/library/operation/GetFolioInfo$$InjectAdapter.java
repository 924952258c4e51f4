/*
 * Wires Dagger member injection for GetFolioInfo operations. attach asks the linker for one
 * binding per injected service and one for Operation's members. getDependencies reports them all
 * so the graph can link them. injectMembers then copies each binding's instance into the matching
 * GetFolioInfo field and passes the object on to the Operation binding. The binding fields stay
 * null until attach runs, so attach must come before the other two methods.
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
 * Used by dagger injector to appropriately inject variables into Operations objects.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
  private Binding<PersistenceManager> _persistenceManager;
	private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  /**
   * Members binding for the Operation superclass, so fields declared there are injected too.
   */
  private Binding<Operation> supertype;

  public GetFolioInfo$$InjectAdapter() {
    // Passes no provide key, only a members key, so this binding fills fields of an existing
    // GetFolioInfo rather than building one; false marks it non-singleton.
    super(null, "members/com.elretor.zombie.library.operation.GetFolioInfo", false, GetFolioInfo.class);
  }

  @Override
  public void attach(Linker linker) {
  	_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.zombie.persistence.PersistenceManager", GetFolioInfo.class);
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.elretor.zombie.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.zombie.entitlement.EntitlementService", GetFolioInfo.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.elretor.zombie.utils.RenditionUtils", GetFolioInfo.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.elretor.zombie.distribution.DistributionService", GetFolioInfo.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.elretor.zombie.model.FolioFactory", GetFolioInfo.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", GetFolioInfo.class);
    // The members/ key asks for Operation's field injector, not for an Operation instance.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", GetFolioInfo.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
  	// Every requested binding goes into the members set and none into the get set, because each is
  	// used only for field injection.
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
  public void injectMembers(GetFolioInfo object) {
  	object._persistenceManager = _persistenceManager.get();
		object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // The subclass fields are set first, then the superclass binding fills Operation's own
    // injected fields on the same object.
    supertype.injectMembers(object);
  }
}
