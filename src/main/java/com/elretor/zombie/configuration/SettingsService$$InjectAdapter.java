/*
 * Lets the Dagger graph build SettingsService through its constructor: attach() looks up four
 * dependency bindings by key, getDependencies() reports them to the graph, and get() asks each
 * binding for an instance and passes them to the constructor. The fields stay null until attach()
 * runs, so get() depends on linking having happened first.
 */
package com.elretor.zombie.configuration;

import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The third argument marks this binding as a singleton, which matches the @Singleton
    // annotation on SettingsService.
    super("com.elretor.zombie.configuration.SettingsService", "members/com.elretor.zombie.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is requested with SettingsService.class as the requirer, so a failed lookup
    // names that class.
    configService = (Binding<ConfigService>) linker.requestBinding("com.elretor.zombie.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.elretor.zombie.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.zombie.utils.NetworkUtils", SettingsService.class);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings go into getBindings. The members-injection set is left empty because this
    // adapter only does constructor injection.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  @Override
  public SettingsService get() {
    // The argument order must match the SettingsService constructor. That constructor reads local
    // settings and may schedule an endpoint refresh.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }

}
