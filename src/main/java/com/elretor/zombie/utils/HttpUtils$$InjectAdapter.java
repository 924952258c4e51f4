/*
 * Dagger binding that creates HttpUtils and injects its HttpUrlConnectionFactory. attach resolves
 * the factory binding, and getDependencies reports it as a member-injection dependency for the
 * graph.
 */
package com.elretor.zombie.utils;

import com.elretor.zombie.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("com.elretor.zombie.utils.HttpUtils", "members/com.elretor.zombie.utils.HttpUtils", true, HttpUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    // Every HttpUtils.createConnection overload ends in a call on this factory, so an unattached
    // binding would leave instances unable to open connections.
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.elretor.zombie.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    // Inject before returning, so the factory is set before any request is built.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }
}
