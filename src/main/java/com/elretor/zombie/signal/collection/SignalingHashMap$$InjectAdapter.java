/*
 * Dagger binding for SignalingHashMap that returns a new map from the no-argument constructor on
 * each get(); that constructor reads the static SignalFactory, so the factory must be injected
 * first.
 */
package com.elretor.zombie.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates SignalingHashMap instances with the no-args constructor.
 *
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements
		Provider<SignalingHashMap> {

	public SignalingHashMap$$InjectAdapter() {
		super("com.elretor.zombie.signal.collection.SignalingHashMap<K, V>", "members/com.elretor.zombie.signal.collection.SignalingHashMap", false,
				SignalingHashMap.class);
	}


	@Override
	public SignalingHashMap get() {
		return new SignalingHashMap<>();
	}

}
