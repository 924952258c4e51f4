/*
 * Dagger binding for AlertUtils that uses field injection. attach() resolves bindings for the
 * preferences service, network utilities and thread utilities, and getDependencies() lists them as
 * members-injection dependencies. get() creates an AlertUtils with its no-argument constructor and
 * then fills its three package-private fields through injectMembers().
 */
package com.elretor.zombie.utils;

import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection with no-args constructor.
 * This injects the dependencies of members in AlertUtils class.
 *
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements Provider<AlertUtils>, MembersInjector<AlertUtils> {

	private Binding<PreferencesService> _preferencesService;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<ThreadUtils> _threadUtils;


	public AlertUtils$$InjectAdapter() {
		super("com.elretor.zombie.utils.AlertUtils", "members/com.elretor.zombie.utils.AlertUtils", true, AlertUtils.class);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {

		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.zombie.utils.PreferencesService", AlertUtils.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.zombie.utils.NetworkUtils", AlertUtils.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", AlertUtils.class);
	}


	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_threadUtils);
	}


	@Override
	public AlertUtils get() {
		AlertUtils result = new AlertUtils();
		// Without this step the fields stay null, and warnUserIfMeteredConnectionBeforeDownload
		// fails on its first field access.
		injectMembers(result);
		return result;
	}


	@Override
	public void injectMembers(AlertUtils object) {
		// Each value comes from its binding's get(), so attach() must have run before injection.
		object._preferencesService = _preferencesService.get();
		object._networkUtils = _networkUtils.get();
		object._threadUtils = _threadUtils.get();
	}

}
