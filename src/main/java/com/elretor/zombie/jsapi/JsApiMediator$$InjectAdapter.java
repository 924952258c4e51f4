/*
 * Fills the ThreadUtils field of an existing JsApiMediator: attach resolves the binding,
 * getDependencies reports it as an injection dependency, and injectMembers copies its instance in,
 * so attach must run first.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    // A null provide key means this adapter only fills fields; the mediator itself is built by its
    // own constructor.
    super(null, "members/com.elretor.zombie.jsapi.JsApiMediator", false, com.elretor.zombie.jsapi.JsApiMediator.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", com.elretor.zombie.jsapi.JsApiMediator.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(JsApiMediator object) {
    object._threadUtils = _threadUtils.get();
  }

}
