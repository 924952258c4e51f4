/*
 * Supplies ConfigService instances to the Dagger object graph. The Linker calls attach to resolve
 * bindings for the XML parser and HTTP helper, and getDependencies reports them for linking. get
 * then builds a ConfigService from what those bindings return, so attach must run before get,
 * since both fields stay null until then.
 */
package com.elretor.zombie.configuration;

import com.elretor.zombie.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.elretor.zombie.configuration.ConfigService}.
 * 
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService>
		implements Provider<ConfigService> {
	private Binding<ConfigXmlParser> configParser;
	private Binding<HttpUtils> httpUtils;

	public ConfigService$$InjectAdapter() {
		// The true flag marks this binding as a singleton, matching the @Singleton on
		// ConfigService.
		super(
				"com.elretor.zombie.configuration.ConfigService",
				"members/com.elretor.zombie.configuration.ConfigService", true,
				ConfigService.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		configParser = (Binding<ConfigXmlParser>) linker.requestBinding(
				"com.elretor.zombie.configuration.ConfigXmlParser",
				ConfigService.class);
		httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.zombie.utils.HttpUtils",
				ConfigService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		getBindings.add(configParser);
		getBindings.add(httpUtils);
	}

	@Override
	public ConfigService get() {
		return new ConfigService(configParser.get(), httpUtils.get());
	}
}
