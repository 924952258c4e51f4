/*
 * Supplies AuthenticationApi to the Dagger graph. attach looks up the AuthenticationProvider
 * binding and the superclass members binding, and getDependencies reports them for graph checks.
 * get builds the object with the provider before filling inherited fields. Both binding fields are
 * null until attach has run.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // Marked as a singleton binding, so the graph keeps one instance.
    super("com.elretor.zombie.jsapi.AuthenticationApi", "members/com.elretor.zombie.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elretor.zombie.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elretor.zombie.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationApi object) {
    // Only superclass fields are injected here; the class's own provider arrives through the
    // constructor.
    supertype.injectMembers(object);
  }

}
