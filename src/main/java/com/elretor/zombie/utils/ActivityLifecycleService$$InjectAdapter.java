/*
 * Dagger binding that builds ActivityLifecycleService through its two-argument constructor.
 * attach() resolves the MainApplication and SignalFactory bindings, and getDependencies() lists
 * them as constructor dependencies for the graph. get() passes their current values to the
 * constructor. The true flag in the super call marks the binding as a singleton, matching the
 * @Singleton class.
 */
package com.elretor.zombie.utils;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection through the constructor of ActivityLifecycleService.
 *
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {

	private Binding<MainApplication> app;
	private Binding<SignalFactory> signalFactory;


	public ActivityLifecycleService$$InjectAdapter() {
		super("com.elretor.zombie.utils.ActivityLifecycleService", "members/com.elretor.zombie.utils.ActivityLifecycleService", true,
				ActivityLifecycleService.class);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		app = (Binding<MainApplication>) linker.requestBinding("com.elretor.zombie.MainApplication", ActivityLifecycleService.class);
		signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", ActivityLifecycleService.class);
	}


	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(app);
		getBindings.add(signalFactory);
	}


	@Override
	public ActivityLifecycleService get() {
		// As a side effect, the constructor registers a lifecycle listener with the application.
		ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
		return result;
	}

}
