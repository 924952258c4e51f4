/*
 * Lets Dagger build and fill a PurchasingServiceFactory. attach must run first to look up the
 * SettingsService and LoggingService bindings, getDependencies reports them, and get creates the
 * object and passes it to injectMembers, which copies each binding's current value into the
 * factory's fields.
 */
package com.elretor.zombie.purchasing;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PurchasingServiceFactory>} implementation which satisfies
 * Dagger's required API.
 */
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory> implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
  private Binding<SettingsService> _settingsService;
  private Binding<LoggingService> _loggingService;

  public PurchasingServiceFactory$$InjectAdapter() {
    // The true flag matches the class's @Singleton annotation.
    super("com.elretor.zombie.purchasing.PurchasingServiceFactory", "members/com.elretor.zombie.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // injectMembers reads both stored bindings, so calling get before attach would fail on a null
    // field.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", PurchasingServiceFactory.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elretor.zombie.logging.LoggingService", PurchasingServiceFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members set because they fill fields, not constructor arguments; getBindings
    // stays empty since the constructor takes none.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_loggingService);
  }

  @Override
  public PurchasingServiceFactory get() {
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PurchasingServiceFactory object) {
    object._settingsService = _settingsService.get();
    object._loggingService = _loggingService.get();
  }

}
