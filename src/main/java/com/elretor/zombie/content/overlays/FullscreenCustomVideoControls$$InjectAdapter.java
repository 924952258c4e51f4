/*
 * Dagger 1 members-injection binding for FullscreenCustomVideoControls. attach resolves
 * DeviceUtils and the members injector of CustomVideoControls, and getDependencies reports both.
 * injectMembers sets _deviceUtils and then delegates to the superclass binding, so inherited
 * @Inject fields are filled as well. attach must run before injectMembers.
 */
package com.elretor.zombie.content.overlays;

import com.elretor.zombie.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls> implements MembersInjector<FullscreenCustomVideoControls> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<CustomVideoControls> supertype;

  public FullscreenCustomVideoControls$$InjectAdapter() {
    super(null, "members/com.elretor.zombie.content.overlays.FullscreenCustomVideoControls", false, FullscreenCustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", FullscreenCustomVideoControls.class);
    // The members/ key names the superclass's members injector rather than a provider of
    // instances.
    supertype = (Binding<CustomVideoControls>) linker.requestBinding("members/com.elretor.zombie.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FullscreenCustomVideoControls object) {
    object._deviceUtils = _deviceUtils.get();
    supertype.injectMembers(object);
  }
}
