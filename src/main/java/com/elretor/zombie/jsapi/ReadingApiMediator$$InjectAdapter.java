/*
 * Supplies ReadingApiMediator's seven API fields and its superclass fields through Dagger's
 * linker-based binding model. attach looks up one binding per field, plus the members binding of
 * JsApiMediator. getDependencies reports all of them as members-injection dependencies, and
 * injectMembers copies each binding's instance into the matching field before handing the object
 * to the superclass binding. attach has to run before the other two methods, because until then
 * every binding field is null.
 */
package com.elretor.zombie.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements MembersInjector<ReadingApiMediator>
{
    private Binding<TransactionApi> _transactionApi;
    private Binding<DialogApi> _dialogApi;
    private Binding<DeviceApi> _deviceApi;
    private Binding<ConfigurationApi> _configurationApi;
    private Binding<AnalyticsApi> _analyticsApi;
    private Binding<ReadingApi> _readingApi;
    private Binding<FolioDataApi> _folioDataApi;
    private Binding<JsApiMediator> supertype;

    public ReadingApiMediator$$InjectAdapter()
    {
        // The provide key is null, so this binding can only inject members and never constructs a
        // ReadingApiMediator; false means it is not a singleton binding.
        super(null, "members/com.elretor.zombie.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker)
    {
        _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.elretor.zombie.jsapi.TransactionApi", ReadingApiMediator.class);
        _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.elretor.zombie.jsapi.DialogApi", ReadingApiMediator.class);
        _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.elretor.zombie.jsapi.DeviceApi", ReadingApiMediator.class);
        _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.elretor.zombie.jsapi.ConfigurationApi", ReadingApiMediator.class);
        _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.elretor.zombie.jsapi.AnalyticsApi", ReadingApiMediator.class);
        _readingApi = (Binding<ReadingApi>) linker.requestBinding("com.elretor.zombie.jsapi.ReadingApi", ReadingApiMediator.class);
        _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("com.elretor.zombie.jsapi.FolioDataApi", ReadingApiMediator.class);
        // This uses the "members/" key for JsApiMediator, so only the superclass's field injection
        // is requested, not a way to construct it.
        supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.elretor.zombie.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All eight bindings go into the members-injection set and none into getBindings, since no
        // constructor argument is resolved here.
        injectMembersBindings.add(_transactionApi);
        injectMembersBindings.add(_dialogApi);
        injectMembersBindings.add(_deviceApi);
        injectMembersBindings.add(_configurationApi);
        injectMembersBindings.add(_analyticsApi);
        injectMembersBindings.add(_readingApi);
        injectMembersBindings.add(_folioDataApi);
        injectMembersBindings.add(supertype);
    }

    @Override public void injectMembers(ReadingApiMediator object)
    {
        // These are direct writes to package-private fields, which is why this binding must stay
        // in ReadingApiMediator's package.
        object._transactionApi = _transactionApi.get();
        object._dialogApi = _dialogApi.get();
        object._deviceApi = _deviceApi.get();
        object._configurationApi = _configurationApi.get();
        object._analyticsApi = _analyticsApi.get();
        object._readingApi = _readingApi.get();
        object._folioDataApi = _folioDataApi.get();
        // The superclass fields are filled last, after every field declared on ReadingApiMediator
        // itself.
        supertype.injectMembers(object);
    }
}
