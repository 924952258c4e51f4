/*
 * Describes an overlay view that takes part in bindings. It publishes Event and PropertyChange
 * records on signals, and each record names the view that raised it. It reacts to match bindings
 * as they are entered or left, and registers or unregisters its children with an
 * OverlayBindingActionService.
 */
package com.elretor.zombie.content.overlays.binding;

import com.elretor.zombie.content.overlays.IOverlayView;
import com.elretor.zombie.foliomodel.MatchOverlayBinding;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.signal.Signal;

public interface IBindableOverlayView extends IOverlayView {

    public Signal<Event> getEventSignal();
    public Signal<PropertyChange> getPropertyChangeSignal();

    public void handleMatch(MatchOverlayBinding match, boolean isEntering);

    public void registerChildrenForBinding(OverlayBindingActionService service);
    public void unregisterChildrenForBinding(OverlayBindingActionService service);

    public static final class Event {
        public OnEventOverlayBinding.Type type;
        public IBindableOverlayView view;
    }

    public static final class PropertyChange {
        public String name;
        public String value;
        public IBindableOverlayView view;
    }

}
