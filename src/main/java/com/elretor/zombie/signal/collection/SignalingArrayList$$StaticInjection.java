/*
 * Supplies SignalingArrayList's static SignalFactory: attach() asks the linker for the factory
 * binding, and inject() later copies its value into the static field. attach must therefore come
 * before inject, and both must come before any list is constructed.
 */
package com.elretor.zombie.signal.collection;

import com.elretor.zombie.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection of the SignalFactory into SignalingArrayList.
 *
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {

	private Binding<SignalFactory> _signalFactory;


	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", SignalingArrayList.class);
	}


	@Override
	public void inject() {
		SignalingArrayList._signalFactory = _signalFactory.get();
	}
}
