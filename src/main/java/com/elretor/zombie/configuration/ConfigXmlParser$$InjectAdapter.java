/*
 * Supplies ConfigXmlParser instances to the Dagger graph. ConfigXmlParser takes no constructor
 * arguments, so get creates one with the no-argument constructor and then runs member injection.
 * attach must run first to resolve the supertype binding, which injects any members declared on
 * BaseXmlParser.
 */
package com.elretor.zombie.configuration;

import com.elretor.zombie.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.elretor.zombie.configuration.ConfigXmlParser}.
 * 
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser>
		implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
	private Binding<BaseXmlParser> supertype;

	public ConfigXmlParser$$InjectAdapter() {
		super("com.elretor.zombie.configuration.ConfigXmlParser",
				"members/com.elretor.zombie.configuration.ConfigXmlParser", true,
				ConfigXmlParser.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// The members/ key asks for a binding that only injects BaseXmlParser's fields into an
		// existing object, rather than one that constructs an instance.
		supertype = (Binding<BaseXmlParser>) linker.requestBinding(
				"members/com.elretor.zombie.utils.BaseXmlParser",
				ConfigXmlParser.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(supertype);
	}

	@Override
	public ConfigXmlParser get() {
		ConfigXmlParser result = new ConfigXmlParser();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ConfigXmlParser object) {
		supertype.injectMembers(object);
	}
}
