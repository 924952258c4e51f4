/*
 * Dagger binding for ModelObjectCache. It links the ObjectGraph and the ReferenceObjectCache
 * supertype members, builds the cache with its no-arg constructor, then sets the graph field. put
 * relies on that field to inject cached objects. Both bindings are member-injection dependencies;
 * construction needs none.
 */
package com.elretor.zombie.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache>
		implements Provider<ModelObjectCache>, MembersInjector<ModelObjectCache> {
	private Binding<ObjectGraph> applicationGraph;
	private Binding<ReferenceObjectCache> supertypeBinding;

	public ModelObjectCache$$InjectAdapter() {
		// The true flag makes this a singleton binding, so one cache is shared by every DAO.
		super("com.elretor.zombie.persistence.ModelObjectCache", "members/com.elretor.zombie.persistence.ModelObjectCache", true, ModelObjectCache.class);
	}

	@Override
	public void attach(Linker linker) {
		applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
		supertypeBinding = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(applicationGraph);
		injectMembersBindings.add(supertypeBinding);
	}

	@Override
	public ModelObjectCache get() {
		ModelObjectCache result = new ModelObjectCache();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ModelObjectCache object) {
		// This must be set before any put runs, since put calls applicationGraph.inject on
		// PostConstruct objects.
		object.applicationGraph = applicationGraph.get();
		supertypeBinding.injectMembers(object);
	}

}
