/*
 * Dagger binding that builds DeviceUtils and fills its two injected fields. The linker calls
 * attach to resolve the bindings for SharedPreferencesFactory and Resources; get and injectMembers
 * then read those bindings, so both need attach to have run first.
 */
package com.elretor.zombie.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<Resources> _resources;

  public DeviceUtils$$InjectAdapter() {
    super("com.elretor.zombie.utils.DeviceUtils", "members/com.elretor.zombie.utils.DeviceUtils", true, DeviceUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elretor.zombie.utils.SharedPreferencesFactory", DeviceUtils.class);
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are listed as member-injection dependencies, because they fill fields rather than
    // constructor arguments.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_resources);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    // Field injection runs straight after construction, so a caller of get receives DeviceUtils
    // with _resources and _sharedPreferencesFactory already set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._resources = _resources.get();
  }
}
