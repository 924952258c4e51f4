/*
 * Dagger provider that builds FolioViewModel through its constructor, passing an
 * OverlayBindingActionService and a SignalFactory resolved from the graph. attach must fill both
 * bindings before get is called.
 */
package com.elretor.zombie.folioview.model;

import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class used by Dagger to inject the dependencies of FolioViewModel
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
    private Binding<OverlayBindingActionService> bindingService;
    private Binding<SignalFactory> signalFactory;

    public FolioViewModel$$InjectAdapter() {
        // true marks the binding as a singleton, so Dagger reuses one FolioViewModel rather than
        // calling get for every request.
        super("com.elretor.zombie.folioview.model.FolioViewModel", "members/com.elretor.zombie.folioview.model.FolioViewModel", true, FolioViewModel.class);
    }

    @Override
    public void attach(Linker linker) {
        bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.elretor.zombie.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", FolioViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both dependencies go into getBindings because they are consumed by the constructor in
        // get, not by field injection, so the members set stays empty.
        getBindings.add(bindingService);
        getBindings.add(signalFactory);
    }

    @Override
    public FolioViewModel get() {
        return new FolioViewModel(bindingService.get(), signalFactory.get());
    }
}
