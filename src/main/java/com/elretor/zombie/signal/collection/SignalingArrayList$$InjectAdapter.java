/*
 * Dagger binding for SignalingArrayList whose get() builds each instance with the no-argument
 * constructor; that constructor reads the static SignalFactory, so the static injection must run
 * before get() is called.
 */
package com.elretor.zombie.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates SignalingArrayList instances with the no-args constructor.
 *
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

	public SignalingArrayList$$InjectAdapter() {
		super("com.elretor.zombie.signal.collection.SignalingArrayList<E>", "members/com.elretor.zombie.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
	}


	@Override
	public SignalingArrayList get() {
		return new SignalingArrayList<>();
	}

}
