/*
 * Supplies LocalSettingsReader to the Dagger graph, built from the Android Context that the graph
 * provides. attach resolves the Context binding, getDependencies reports it for linking, and get
 * passes the resolved Context to the constructor, so attach must run before get.
 */
package com.elretor.zombie.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.elretor.zombie.configuration.LocalSettingsReader}.
 * 
 */
public final class LocalSettingsReader$$InjectAdapter extends
		Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
	private Binding<Context> context;

	public LocalSettingsReader$$InjectAdapter() {
		// The true flag marks this binding as a singleton, in line with the @Singleton on
		// LocalSettingsReader.
		super(
				"com.elretor.zombie.configuration.LocalSettingsReader",
				"members/com.elretor.zombie.configuration.LocalSettingsReader",
				true, LocalSettingsReader.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		context = (Binding<Context>) linker.requestBinding("android.content.Context",
				LocalSettingsReader.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		getBindings.add(context);
	}

	@Override
	public LocalSettingsReader get() {
		return new LocalSettingsReader(context.get());
	}
}
