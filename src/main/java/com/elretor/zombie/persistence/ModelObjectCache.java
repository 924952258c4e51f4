package com.elretor.zombie.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implements a library specific memory cache shared application wide, backed by weak references.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {
	@Inject
	public ModelObjectCache() {
		// True makes the cache hold weak references.
		super(true);
	}

	/**
	 * When a new instance of a data object is cached and it asks for it, it is injected and its
	 * {@link PostConstruct#postConstruct()} callback is invoked.
	 */
	@Override
	public <T, ID> void put(final Class<T> clazz, final ID id, final T data) {
		// Identity check: putting the same instance again does not inject it or run postConstruct
		// a second time. A different instance under the same id does.
		if (get(clazz, id) != data) {
			super.put(clazz, id, data);

			if (data instanceof PostConstruct) {
				final PostConstruct postConstruct = (PostConstruct) data;
				if (postConstruct.shouldPostConstruct()) {
					applicationGraph.inject(data);
					postConstruct.postConstruct();
				}
			}
		}
	}

	/**
	 * Stores without injection or the postConstruct callback.
	 */
	public <T, ID> void silentPut(final Class<T> clazz, final ID id, final T data) {
		super.put(clazz, id, data);
	}

	@Inject
	ObjectGraph applicationGraph;
}
