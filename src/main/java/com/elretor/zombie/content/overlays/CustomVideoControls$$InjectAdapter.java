/*
 * Dagger 1 members-injection binding for CustomVideoControls. attach asks the linker for the
 * SignalFactory binding, getDependencies reports it as a members dependency, and injectMembers
 * writes its value into the view's package-visible field. attach must run before injectMembers, or
 * _signalFactory is still null.
 */
package com.elretor.zombie.content.overlays;

import com.elretor.zombie.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
    private Binding<SignalFactory> _signalFactory;

    public CustomVideoControls$$InjectAdapter() {
        // The null provide key makes this adapter a members injector only, so it cannot construct
        // the view itself.
        super(null, "members/com.elretor.zombie.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
    }

    // Injection fields and methods
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", CustomVideoControls.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
    }

    @Override
    public void injectMembers(CustomVideoControls object) {
        object._signalFactory = _signalFactory.get();
    }
}
