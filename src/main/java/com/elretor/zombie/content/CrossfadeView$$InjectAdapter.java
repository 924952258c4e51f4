/*
 * Fills CrossfadeView's _threadUtils field from the object graph. attach must run first: it looks
 * up the ThreadUtils binding by its class-name key. getDependencies reports that binding as an
 * injection dependency, so the linker resolves it. injectMembers then assigns the instance it
 * provides.
 */
package com.elretor.zombie.content;

import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger Injection Adapter for {@link CrossfadeView}.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {

    private Binding<ThreadUtils> _threadUtils;

    public CrossfadeView$$InjectAdapter() {
        // The "members/" key marks this binding as CrossfadeView's field injector, not a provider
        // of new instances.
        super(null, "members/com.elretor.zombie.content.CrossfadeView", false,
                CrossfadeView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker
                .requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", CrossfadeView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        injectBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(CrossfadeView object) {
        object._threadUtils = _threadUtils.get();
    }

}
