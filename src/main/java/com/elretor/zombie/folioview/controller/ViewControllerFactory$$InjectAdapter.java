/*
 * Builds and injects ViewControllerFactory for the dependency graph. attach asks the Linker for
 * the SignalFactory, FolioViewUtils and SettingsService bindings, and getDependencies reports
 * them. get creates the object with its no-argument constructor, then injectMembers copies one
 * instance from each binding into its fields. attach must run before get or injectMembers, since
 * the binding fields stay null until then.
 */
package com.elretor.zombie.folioview.controller;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ViewControllerFactory}'s constructor and injections.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory>
    implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
  /**
   * Resolved by attach; null before it runs.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // Passes the provide key and members key built from the class name; the true flag marks the
    // binding as a singleton, matching the class's @Singleton annotation.
    super("com.elretor.zombie.folioview.controller.ViewControllerFactory",
        "members/com.elretor.zombie.folioview.controller.ViewControllerFactory", true,
        ViewControllerFactory.class);
  }

  /**
   * Attach {@link ViewControllerFactory}'s constructor and injections to a Linker,
   * which loads dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are looked up by fully qualified type name, with ViewControllerFactory named as the
    // class that needs them.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.elretor.zombie.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
        "com.elretor.zombie.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "com.elretor.zombie.configuration.SettingsService", ViewControllerFactory.class);
  }

  /**
   * Return module dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectionSet, Set<Binding<?>> dependencySet) {
    // All three go into dependencySet; injectionSet is left untouched.
    dependencySet.add(_signalFactory);
    dependencySet.add(_folioViewUtils);
    dependencySet.add(_settingsService);
  }

  /**
   * Return a new {@link ViewControllerFactory}.
   */
  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Inject members onto {@code members}.
   */
  @Override
  public void injectMembers(ViewControllerFactory members) {
    members._signalFactory = _signalFactory.get();
    members._folioViewUtils = _folioViewUtils.get();
    members._settingsService = _settingsService.get();
  }
}
