/*
 * Lets the Dagger 1 object graph build DirectEntitlementService. attach must run first, because it
 * looks up one binding per constructor argument, keyed by class name. getDependencies reports
 * those five bindings as construction dependencies, and get builds the service from each binding's
 * instance. No members injection is done after construction.
 */
package com.elretor.zombie.entitlement;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DirectEntitlementService>} implementation which injects the constructor
 * {@link DirectEntitlementService#DirectEntitlementService(SignalFactory, HttpUtils, SettingsService, DeviceUtils, DirectEntitlementParser)}.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
  /**
   * These stay null until attach runs, so attach must be called before get or getDependencies.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    // Passes the provide key, the members key, true to mark the binding as a singleton, and the
    // class that requires the binding.
    super("com.elretor.zombie.entitlement.DirectEntitlementService", "members/com.elretor.zombie.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  /**
   * Used internally to link bindings/provides together.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified class name of the dependency. The second argument names the
    // class that needs it.
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.elretor.zombie.signal.SignalFactory", DirectEntitlementService.class);
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elretor.zombie.utils.HttpUtils", DirectEntitlementService.class);
    settingsService = (Binding<SettingsService>)linker.requestBinding("com.elretor.zombie.configuration.SettingsService", DirectEntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", DirectEntitlementService.class);
    xmlParser = (Binding<DirectEntitlementParser>)linker.requestBinding("com.elretor.zombie.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
  }

  /**
   * Used internally obtain dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go in getBindings because the constructor needs them.
    // injectMembersBindings is left untouched because nothing is injected after construction.
    getBindings.add(signalFactory);
    getBindings.add(httpUtils);
    getBindings.add(settingsService);
    getBindings.add(deviceUtils);
    getBindings.add(xmlParser);
  }

  /**
   * Returns a fully-injected instance of this binding's supertype.
   */
  @Override
  public DirectEntitlementService get() {
    // Each call builds the service from the linked bindings' instances, passed in the
    // constructor's parameter order.
    DirectEntitlementService result = new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
    return result;
  }

}
