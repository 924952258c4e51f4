package com.elretor.zombie.analytics;

import com.elretor.zombie.utils.AlertUtils;
import com.elretor.zombie.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<TrackerServiceUtils>} implementation which satisfies
 * dependencies and allows injection of {@code TrackerServiceUtils}.
 */
public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils> implements Provider<TrackerServiceUtils> {
	private Binding<AlertUtils> alertUtils;
	private Binding<PreferencesService> preferenceService;

	public TrackerServiceUtils$$InjectAdapter() {
		// Passes the provider key, the members-injection key, singleton = true (matching
		// @Singleton) and the bound class.
		super("com.elretor.zombie.analytics.TrackerServiceUtils", "members/com.elretor.zombie.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according
	 * to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// attach must run before get(). Until then both bindings are null and get() would throw.
		alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.elretor.zombie.utils.AlertUtils", TrackerServiceUtils.class);
		preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.zombie.utils.PreferencesService", TrackerServiceUtils.class);
	}

	/**
	 * Used internally to acquire each of this binding's dependent bindings.
	 */
	@SuppressWarnings("unchecked")
	public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
		bindings.add(alertUtils);
		bindings.add(preferenceService);
	}

	/**
	 * Returns a fully injected instance of this binding's type.
	 */
	public TrackerServiceUtils get() {
		// Builds the instance through the @Inject constructor. Since the binding is singleton, the
		// linker is expected to cache the result.
		return new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
	}
}
