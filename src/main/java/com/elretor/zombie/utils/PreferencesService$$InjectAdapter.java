/*
 * Supplies PreferencesService instances to the Dagger graph. attach requests the
 * SharedPreferencesFactory binding by its key, getDependencies reports it as a constructor
 * dependency, and get passes its value to a new service. attach has to run before get, or the
 * field is still null.
 */
package com.elretor.zombie.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Singleton PreferencesService} instances.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
	private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

	public PreferencesService$$InjectAdapter() {
		super("com.elretor.zombie.utils.PreferencesService", "members/com.elretor.zombie.utils.PreferencesService", true, PreferencesService.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// The key is the factory's fully qualified class name, the same form used for the other
		// unqualified bindings here.
		sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elretor.zombie.utils.SharedPreferencesFactory", PreferencesService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(sharedPreferencesFactory);
	}

	@Override
	public PreferencesService get() {
		return new PreferencesService(sharedPreferencesFactory.get());
	}
}
