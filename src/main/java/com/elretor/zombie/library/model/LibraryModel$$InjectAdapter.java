/*
 * Supplies LibraryModel instances to a Dagger 1 object graph. attach asks the Linker for one
 * binding per dependency, and getDependencies reports those bindings so the graph can be checked.
 * get builds the model from the two constructor bindings and then fills seven fields through
 * injectMembers. attach must run before get or injectMembers, because every binding field is null
 * until it does. SignalFactory is requested twice, once for the constructor argument and once for
 * the field of the same type.
 */
package com.elretor.zombie.library.model;

import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.model.FolioFactory;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.AssetUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LibraryModel>} implementation which satisfies JIT injections
 * of {@link LibraryModel} instances.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel>
    implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  private Binding<PersistenceManager> persistenceManager;
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<FolioFactory> folioFactory;
  private Binding<AssetUtils> assetUtils;
  private Binding<SettingsService> settingsService;
  private Binding<AuthenticationProvider> authenticationProvider;

  /**
   * A separate binding for the SignalFactory constructor argument, kept apart from the field
   * binding with the same key so that getDependencies can list it among the constructor
   * dependencies.
   */
  private Binding<SignalFactory> constructorSignalFactoryBinding;

  public LibraryModel$$InjectAdapter() {
      // The first key is used to provide instances and the second to inject members, and true
      // marks the binding as a singleton, which matches @Singleton on LibraryModel.
      super("com.elretor.zombie.library.model.LibraryModel", "members/com.elretor.zombie.library.model.LibraryModel", true, LibraryModel.class);
    }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each binding is keyed by the dependency's fully qualified class name, with
    // LibraryModel.class passed as the type that requires it.
    constructorSignalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", LibraryModel.class);
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elretor.zombie.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.elretor.zombie.persistence.PersistenceManager", LibraryModel.class);
    operationFactory = (Binding<OperationFactory>) linker.requestBinding(
        "com.elretor.zombie.library.operation.OperationFactory", LibraryModel.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.elretor.zombie.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", LibraryModel.class);
    folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.elretor.zombie.model.FolioFactory", LibraryModel.class);
    assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.elretor.zombie.utils.AssetUtils", LibraryModel.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding(
        "com.elretor.zombie.configuration.SettingsService", LibraryModel.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph
   * detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Constructor dependencies go into getBindings and field dependencies into
      // injectMembersBindings; this split must match what get and injectMembers actually read.
      getBindings.add(constructorSignalFactoryBinding);
      getBindings.add(authenticationProvider);
      injectMembersBindings.add(persistenceManager);
      injectMembersBindings.add(operationFactory);
      injectMembersBindings.add(executor);
      injectMembersBindings.add(signalFactory);
      injectMembersBindings.add(folioFactory);
      injectMembersBindings.add(assetUtils);
      injectMembersBindings.add(settingsService);
    }

  /**
   * Constructs a new {@link LibraryModel} and injects its members before
   * returning it.
   */
  @Override public LibraryModel get() {
    // The constructor registers a handler on the authentication provider, so that argument must
    // already be resolved here; the remaining fields are filled only afterwards.
    LibraryModel result = new LibraryModel(constructorSignalFactoryBinding.get(), authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  /**
   * This is where members will be injected, after the instance's constructor
   * has run.
   */
  @Override public void injectMembers(LibraryModel object) {
    // Assigns package-private fields directly, which only works because this adapter sits in
    // LibraryModel's package.
    object._persistenceManager = persistenceManager.get();
    object._operationFactory = operationFactory.get();
    object._executor = executor.get();
    object._signalFactory = signalFactory.get();
    object._folioFactory = folioFactory.get();
    object._assetUtils = assetUtils.get();
    object._settingsService = settingsService.get();
  }
}
