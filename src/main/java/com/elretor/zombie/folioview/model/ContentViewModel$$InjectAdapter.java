/*
 * Dagger members-injection adapter that fills the SignalFactory field of an existing
 * ContentViewModel; attach must run before injectMembers, or the binding is still null.
 */
package com.elretor.zombie.folioview.model;

import com.elretor.zombie.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class used by Dagger to inject the dependencies of ContentViewModel
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
    private Binding<SignalFactory> _signalFactory;

    public ContentViewModel$$InjectAdapter() {
        // The null provide key means this binding only injects members of an existing instance and
        // never constructs one; false marks it as not a singleton.
        super(null, "members/com.elretor.zombie.folioview.model.ContentViewModel", false, ContentViewModel.class);
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", ContentViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
    }

    @Override
    public void injectMembers(ContentViewModel object) {
        // Writes the package-private field directly, which works because the adapter shares
        // ContentViewModel's package.
        object._signalFactory = _signalFactory.get();
    }
}
