/*
 * Supplies ConfigurationApi to the Dagger graph. attach resolves DeviceUtils,
 * ExternalIntentHandler and the superclass members binding, and get passes the first two to the
 * constructor before filling inherited fields. getDependencies lists the constructor bindings and
 * the members binding in separate sets. attach must run first, as every binding field starts null.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // The false flag means this is not a singleton binding, matching the class's lack of
    // @Singleton, so each get call builds a fresh instance.
    super("com.elretor.zombie.jsapi.ConfigurationApi", "members/com.elretor.zombie.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elretor.zombie.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elretor.zombie.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationApi get() {
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationApi object) {
    // Fills only the fields declared on the superclass.
    supertype.injectMembers(object);
  }

}
