/*
 * Dagger binding for PersistenceManager. It constructs the manager with no arguments, then fills
 * its cache and helper fields from the linked singleton bindings. createDao reads both fields, so
 * they must be injected first.
 */
package com.elretor.zombie.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager>
		implements Provider<PersistenceManager>, MembersInjector<PersistenceManager> {
	private Binding<ModelObjectCache> modelObjectCacheBinding;
	private Binding<ApplicationOpenHelper> helperBinding;

	public PersistenceManager$$InjectAdapter() {
		super("com.elretor.zombie.persistence.PersistenceManager", "members/com.elretor.zombie.persistence.PersistenceManager", true, PersistenceManager.class);
	}

	@Override
	public void attach(Linker linker) {
		modelObjectCacheBinding = (Binding<ModelObjectCache>) linker.requestBinding("com.elretor.zombie.persistence.ModelObjectCache", PersistenceManager.class);
		helperBinding = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.elretor.zombie.persistence.ApplicationOpenHelper", PersistenceManager.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both are member dependencies, because the constructor takes no arguments.
		injectMembersBindings.add(modelObjectCacheBinding);
		injectMembersBindings.add(helperBinding);
	}

	@Override
	public PersistenceManager get() {
		PersistenceManager result = new PersistenceManager();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(PersistenceManager object) {
		// createDao attaches this cache to each DAO and opens tables through the helper's
		// connection source.
		object._modelObjectCache = modelObjectCacheBinding.get();
		object._helper = helperBinding.get();
	}

}
