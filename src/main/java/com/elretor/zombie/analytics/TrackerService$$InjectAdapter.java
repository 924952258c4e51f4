/*
 * Builds TrackerService for the Dagger 1 runtime and fills its injected fields. attach resolves
 * one binding per dependency, getDependencies reports them, and get builds the object and then
 * injects its fields. PreferencesService and SignalFactory each get two bindings, one for the
 * constructor and one for the fields, so both roles resolve on their own.
 */
package com.elretor.zombie.analytics;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for TrackerService: constructs it and injects its fields.
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService>
        implements MembersInjector<TrackerService>, Provider<TrackerService> {
    private Binding<SettingsService> settingsServiceBinding;
    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<OmnitureTracker> defaultTrackerBinding;
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<NetworkUtils> networkUtilsBinding;
    private Binding<PreferencesService> preferenceServiceBinding;
    /**
     * The constructor needs its own bindings, separate from the field bindings above, because
     * getDependencies puts them in the get set rather than the members set.
     */
    private Binding<PreferencesService> constructorPreferenceServiceBinding;
    private Binding<SignalFactory> constructorSignalFactoryBinding;

    public TrackerService$$InjectAdapter() {
        // Gives the provide key, the members key, the singleton flag set to true, and the class
        // that requires these bindings.
        super("com.elretor.zombie.analytics.TrackerService", "members/com.elretor.zombie.analytics.TrackerService", true, TrackerService.class);
    }

    @Override
    public void attach(Linker linker) {
        // The linker must call this before get or injectMembers, because those methods dereference
        // the fields set here.
        constructorPreferenceServiceBinding = (Binding<PreferencesService>) linker.requestBinding("com.elretor.zombie.utils.PreferencesService", TrackerService.class);
        constructorSignalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", TrackerService.class);
        settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", TrackerService.class);
        signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", TrackerService.class);
        defaultTrackerBinding = (Binding<OmnitureTracker>) linker.requestBinding("com.elretor.zombie.analytics.OmnitureTracker", TrackerService.class);
        deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", TrackerService.class);
        networkUtilsBinding = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.zombie.utils.NetworkUtils", TrackerService.class);
        preferenceServiceBinding = (Binding<PreferencesService>) linker.requestBinding("com.elretor.zombie.utils.PreferencesService", TrackerService.class);
    }

    /**
     * Constructor bindings go into the get set because get needs them. Field bindings go into the
     * members-injection set because injectMembers needs them.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(constructorPreferenceServiceBinding);
        getBindings.add(constructorSignalFactoryBinding);
        injectMembersBindings.add(settingsServiceBinding);
        injectMembersBindings.add(signalFactoryBinding);
        injectMembersBindings.add(defaultTrackerBinding);
        injectMembersBindings.add(deviceUtilsBinding);
        injectMembersBindings.add(networkUtilsBinding);
        injectMembersBindings.add(preferenceServiceBinding);
    }

    @Override
    public TrackerService get() {
        // The constructor sets _preferenceService and _signalFactory. injectMembers then assigns
        // both again from the field bindings.
        com.elretor.zombie.analytics.TrackerService result =
                new com.elretor.zombie.analytics.TrackerService(
                        constructorPreferenceServiceBinding.get(), constructorSignalFactoryBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.elretor.zombie.analytics.TrackerService object) {
        // Writes straight to TrackerService's package-private fields, so those fields must not
        // become private.
        object._settingsService = settingsServiceBinding.get();
        object._signalFactory = signalFactoryBinding.get();
        object._defaultTracker = defaultTrackerBinding.get();
        object._deviceUtils = deviceUtilsBinding.get();
        object._networkUtils = networkUtilsBinding.get();
        object._preferenceService = preferenceServiceBinding.get();
    }

}
