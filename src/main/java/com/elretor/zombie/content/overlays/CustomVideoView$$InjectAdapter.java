/*
 * Dagger 1 members-injection binding for CustomVideoView. attach looks up the SignalFactory and
 * MediaUtils bindings by key through the Linker, and getDependencies reports both as
 * members-injection dependencies. injectMembers then copies each binding's value into the view's
 * package-private fields, so attach must run before injectMembers.
 */
package com.elretor.zombie.content.overlays;

import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView> implements MembersInjector<CustomVideoView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<MediaUtils> _mediaUtils;

  public CustomVideoView$$InjectAdapter() {
    // A null provide key makes this binding inject members only; it never provides instances. The
    // false flag marks it as not a singleton.
    super(null, "members/com.elretor.zombie.content.overlays.CustomVideoView", false, CustomVideoView.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", CustomVideoView.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.elretor.zombie.utils.MediaUtils", CustomVideoView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public void injectMembers(CustomVideoView object) {
    object._signalFactory = _signalFactory.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
