/*
 * Creates and injects SignOut objects for the Dagger object graph. attach asks the linker for a
 * binding for each of the six services SignOut needs, plus a members-only binding for its
 * superclass Operation, and getDependencies reports all seven as field dependencies. get builds a
 * SignOut and passes it to injectMembers, which fills the fields from those bindings. attach must
 * run before get or injectMembers, because every binding field stays null until then.
 */
package com.elretor.zombie.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignOut$$InjectAdapter extends Binding<SignOut> implements dagger.MembersInjector<SignOut>, javax.inject.Provider<SignOut> {
  private Binding<com.elretor.zombie.library.model.LibraryModel> _libraryModel;
  private Binding<com.elretor.zombie.auth.AuthenticationProvider> _authenticationProvider;
  private Binding<com.elretor.zombie.configuration.SettingsService> _settingsService;
  private Binding<com.elretor.zombie.entitlement.EntitlementService> _entitlementService;
  private Binding<com.elretor.zombie.persistence.PersistenceManager> _persistenceManager;
  private Binding<com.elretor.zombie.utils.NetworkUtils> _networkUtils;
  /**
   * This binding injects only the fields that Operation declares, not a new Operation instance.
   */
  private Binding<com.elretor.zombie.library.operation.Operation> supertype;

  /**
   * The provide key is the plain class name and the members key adds the members/ prefix. The
   * false flag marks the binding as not singleton, so each get returns a new SignOut.
   */
  public SignOut$$InjectAdapter() {
    super("com.elretor.zombie.library.operation.SignOut", "members/com.elretor.zombie.library.operation.SignOut", false, com.elretor.zombie.library.operation.SignOut.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<com.elretor.zombie.library.model.LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", com.elretor.zombie.library.operation.SignOut.class);
    _authenticationProvider = (Binding<com.elretor.zombie.auth.AuthenticationProvider>) linker.requestBinding("com.elretor.zombie.auth.AuthenticationProvider", com.elretor.zombie.library.operation.SignOut.class);
    _settingsService = (Binding<com.elretor.zombie.configuration.SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", com.elretor.zombie.library.operation.SignOut.class);
    _entitlementService = (Binding<com.elretor.zombie.entitlement.EntitlementService>) linker.requestBinding("com.elretor.zombie.entitlement.EntitlementService", com.elretor.zombie.library.operation.SignOut.class);
    _persistenceManager = (Binding<com.elretor.zombie.persistence.PersistenceManager>) linker.requestBinding("com.elretor.zombie.persistence.PersistenceManager", com.elretor.zombie.library.operation.SignOut.class);
    _networkUtils = (Binding<com.elretor.zombie.utils.NetworkUtils>) linker.requestBinding("com.elretor.zombie.utils.NetworkUtils", com.elretor.zombie.library.operation.SignOut.class);
    // Operation is requested under its members key because only its fields are injected into the
    // SignOut being built.
    supertype = (Binding<com.elretor.zombie.library.operation.Operation>) linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", com.elretor.zombie.library.operation.SignOut.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectFieldsBindings) {
    // All seven bindings, including the superclass one, are listed as field dependencies, since
    // SignOut gets no constructor arguments.
    injectFieldsBindings.add(_libraryModel);
    injectFieldsBindings.add(_authenticationProvider);
    injectFieldsBindings.add(_settingsService);
    injectFieldsBindings.add(_entitlementService);
    injectFieldsBindings.add(_persistenceManager);
    injectFieldsBindings.add(_networkUtils);
    injectFieldsBindings.add(supertype);
  }

  @Override
  public SignOut get() {
    // The protected constructor is reachable because this adapter is in the same package. The new
    // object is fully injected before it is returned.
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignOut object) {
    object._libraryModel = _libraryModel.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._settingsService = _settingsService.get();
    object._entitlementService = _entitlementService.get();
    object._persistenceManager = _persistenceManager.get();
    object._networkUtils = _networkUtils.get();
    // The superclass members go last, after SignOut's own six fields are set.
    supertype.injectMembers(object);
  }

}
