package com.elretor.zombie.persistence;

/**
 * Provides ability to execute post instantiation injections on raw reflected objects.
 * <p/>
 * When an object is cached and {@link #shouldPostConstruct()} returns true, it is injected and
 * {@link #postConstruct()} is invoked.
 */
public interface PostConstruct {
	/**
	 * Runs after injection, so injected fields are already available here.
	 */
	void postConstruct();

	/**
	 * Whether the object should be injected and post-constructed when it is cached.
	 */
	boolean shouldPostConstruct();
}
