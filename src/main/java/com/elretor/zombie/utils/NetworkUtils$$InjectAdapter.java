/*
 * Supplies NetworkUtils instances to the Dagger object graph. attach looks up the bindings for the
 * three constructor arguments, getDependencies reports them to the linker, and get builds a new
 * instance from their current values. attach must run before get, because the binding fields stay
 * null until then.
 */
package com.elretor.zombie.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.elretor.zombie.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Singleton NetworkUtils} instances.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
	private Binding<SignalFactory> signalFactory;
	private Binding<ConnectivityManager> connectivityManager;
	private Binding<Application> app;

	public NetworkUtils$$InjectAdapter() {
		// The third argument marks the binding as singleton, matching the @Singleton annotation on
		// NetworkUtils.
		super("com.elretor.zombie.utils.NetworkUtils", "members/com.elretor.zombie.utils.NetworkUtils", true, NetworkUtils.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", NetworkUtils.class);
		connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
		app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(signalFactory);
		getBindings.add(connectivityManager);
		getBindings.add(app);
	}

	@Override
	public NetworkUtils get() {
		// Arguments are passed in the constructor's order: signal factory, connectivity manager,
		// application.
		return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
	}
}
