/*
 * Builds and injects SettingsApi for Dagger. attach resolves the TrackerService binding and
 * JsApiService's members binding. get constructs SettingsApi with a TrackerService instance and
 * then runs injectMembers, which fills only the fields declared by the superclass.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements Provider<SettingsApi>, MembersInjector<SettingsApi>
{
    private Binding<TrackerService> trackerService;
    private Binding<JsApiService> supertype;

    public SettingsApi$$InjectAdapter()
    {
        super("com.elretor.zombie.jsapi.SettingsApi", "members/com.elretor.zombie.jsapi.SettingsApi", false, SettingsApi.class);
    }

    @Override
    public void attach(Linker linker)
    {
        trackerService = (Binding<TrackerService>) linker.requestBinding("com.elretor.zombie.analytics.TrackerService", SettingsApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elretor.zombie.jsapi.JsApiService", SettingsApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // TrackerService goes into getBindings because it is a constructor argument, while the
        // superclass binding is needed only for field injection.
        getBindings.add(trackerService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SettingsApi get()
    {
        SettingsApi result = new SettingsApi(trackerService.get());
        // Injection runs after construction, so JsApiService's injected fields are still unset
        // while the SettingsApi constructor runs.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SettingsApi object)
    {
        supertype.injectMembers(object);
    }
}
