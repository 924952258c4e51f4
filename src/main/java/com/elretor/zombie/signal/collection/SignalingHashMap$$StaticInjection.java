/*
 * Supplies SignalingHashMap's static SignalFactory: attach() requests the factory binding from the
 * linker, and inject() copies its value into the static field. This must happen before any
 * SignalingHashMap is constructed.
 */
package com.elretor.zombie.signal.collection;

import com.elretor.zombie.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection of the SignalFactory into SignalingHashMap.
 *
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {

	private Binding<SignalFactory> _signalFactory;


	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", SignalingHashMap.class);
	}


	@Override
	public void inject() {
		SignalingHashMap._signalFactory = _signalFactory.get();
	}
}
