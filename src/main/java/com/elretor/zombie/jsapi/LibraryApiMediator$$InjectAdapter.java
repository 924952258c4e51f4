/*
 * Injects the eight service fields of a LibraryApiMediator, then the inherited ThreadUtils field
 * through the JsApiMediator members binding. attach resolves one binding per service by its class
 * name. None of these feeds a constructor, so getDependencies lists them all as injection
 * dependencies. injectMembers then copies each binding's instance into the object.
 */
package com.elretor.zombie.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<JsApiMediator> supertype;

  public LibraryApiMediator$$InjectAdapter() {
    // The null provide key and the false flag mean the mediator is built with its WebView by its
    // own constructor, and this adapter only fills its fields.
    super(null, "members/com.elretor.zombie.jsapi.LibraryApiMediator", false, com.elretor.zombie.jsapi.LibraryApiMediator.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("com.elretor.zombie.jsapi.AuthenticationApi", com.elretor.zombie.jsapi.LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("com.elretor.zombie.jsapi.LibraryApi", com.elretor.zombie.jsapi.LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.elretor.zombie.jsapi.TransactionApi", com.elretor.zombie.jsapi.LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.elretor.zombie.jsapi.DialogApi", com.elretor.zombie.jsapi.LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.elretor.zombie.jsapi.DeviceApi", com.elretor.zombie.jsapi.LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>) linker.requestBinding("com.elretor.zombie.jsapi.SettingsApi", com.elretor.zombie.jsapi.LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.elretor.zombie.jsapi.ConfigurationApi", com.elretor.zombie.jsapi.LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.elretor.zombie.jsapi.AnalyticsApi", com.elretor.zombie.jsapi.LibraryApiMediator.class);
    // The members/ key asks for the superclass's field injector, not for a way to construct a
    // JsApiMediator.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.elretor.zombie.jsapi.JsApiMediator", com.elretor.zombie.jsapi.LibraryApiMediator.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_authenticationApi);
    injectBindings.add(_libraryApi);
    injectBindings.add(_transactionApi);
    injectBindings.add(_dialogApi);
    injectBindings.add(_deviceApi);
    injectBindings.add(_settingsApi);
    injectBindings.add(_configurationApi);
    injectBindings.add(_analyticsApi);
    injectBindings.add(supertype);
  }

  @Override
  public void injectMembers(LibraryApiMediator object) {
    object._authenticationApi = _authenticationApi.get();
    // LibraryApi is a singleton binding, so every mediator gets the same instance. Its activate
    // call then adds each of those mediators to that one service's set.
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    // Runs after the subclass fields are set, to fill _threadUtils. The LibraryApiMediator
    // constructor reads the service fields as soon as the superclass constructor's injection
    // returns, so all of them must be set by then.
    supertype.injectMembers(object);
  }

}
