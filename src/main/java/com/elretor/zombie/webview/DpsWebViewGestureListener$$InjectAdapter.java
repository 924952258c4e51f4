/*
 * Dagger members-injector for DpsWebViewGestureListener. It never constructs the listener: the
 * listener's own constructor calls the application graph, which reaches injectMembers. attach
 * resolves the TrackerService binding and a members binding for the SimpleOnGestureListener
 * superclass. injectMembers then sets the tracker field and hands the same object to the
 * superclass binding.
 */
package com.elretor.zombie.webview;

import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
    private Binding<TrackerService> _trackerService;
    private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

    public DpsWebViewGestureListener$$InjectAdapter() {
        // The provide key is null because Dagger cannot create this listener, whose constructor
        // needs the web view; only members injection is offered.
        super(null, "members/com.elretor.zombie.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
    }

    @Override
    public void attach(Linker linker) {
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.elretor.zombie.analytics.TrackerService", DpsWebViewGestureListener.class);
        // Requests the superclass by its members key, so that fields inherited from
        // SimpleOnGestureListener are injected along with this class's own field.
        supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/com.elretor.zombie.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
        set1.add(_trackerService);
        set1.add(supertype);
    }

    @Override
    public void injectMembers(DpsWebViewGestureListener dpsWebViewGestureListener) {
        dpsWebViewGestureListener._trackerService = _trackerService.get();
        // Delegating to the superclass binding after setting the own field means inherited @Inject
        // fields are filled as well.
        supertype.injectMembers(dpsWebViewGestureListener);
    }
}
