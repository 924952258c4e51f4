package com.elretor.zombie.content.overlays.binding;

import android.view.View;

import com.elretor.zombie.content.overlays.IOverlayView;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.BindableOverlay;
import com.elretor.zombie.foliomodel.IOverlayBinding;
import com.elretor.zombie.foliomodel.MatchOverlayBinding;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Registry of the overlay views of the current folio, per article. Action tasks find their
 * targets here by overlay id; the events of bindable views run their OnEventOverlayBindings
 * through the scheduler, and their property changes drive the MatchOverlayBindings of the other
 * overlays of the same article.
 */
@Singleton
public class OverlayBindingActionService {

    /**
     * More than one, because a sequence task blocks its thread while its actions run.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = 4;

    /**
     * Guarded by this, like _registrations and _lastPropertyValues; the scheduler is used outside
     * the lock.
     */
    private final OverlayActionTaskScheduler _scheduler;
    /**
     * Article id to the registrations of its overlays, by overlay identity, in registration order.
     */
    private final Map<String, LinkedHashMap<Overlay, Registration>> _registrations = new HashMap<>();
    /**
     * Last value of each property an overlay announced, keyed by article id, overlay id and
     * property name, so that an overlay registered later is matched against it at once.
     */
    private final Map<String, String> _lastPropertyValues = new HashMap<>();
    private Folio _folio;

    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor) {
        _scheduler = new OverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
    }

    /**
     * A different folio drops every registration and cancels every action task; the same folio
     * again changes nothing.
     */
    public void setCurrentFolio(Folio folio) {
        synchronized (this) {
            if (folio == _folio) {
                return;
            }
            _folio = folio;
            for (Map<Overlay, Registration> registrations : _registrations.values()) {
                for (Registration registration : registrations.values()) {
                    registration.detach();
                }
            }
            _registrations.clear();
            // Cleared with the registrations, so no value announced under the previous folio is
            // replayed to an overlay registered later.
            _lastPropertyValues.clear();
        }
        // Runs after the lock is released, so the scheduler is never called while this service is
        // locked.
        _scheduler.cancelAll();
    }

    /**
     * Called again on every lifecycle change of the overlay: only a new view is subscribed. The
     * children of a container are registered on every call, since they are built lazily.
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        if (article == null || overlay == null || view == null) {
            return;
        }
        Registration registration = null;
        synchronized (this) {
            LinkedHashMap<Overlay, Registration> registrations = _registrations.get(article.getId());
            if (registrations == null) {
                registrations = new LinkedHashMap<>();
                _registrations.put(article.getId(), registrations);
            }
            Registration old = registrations.get(overlay);
            // Same view again: the existing handlers stay and no values are replayed, so repeated
            // lifecycle calls never subscribe a view twice.
            if (old == null || old.view != view) {
                if (old != null) {
                    // The old view's signals must stop reaching this service before its
                    // registration is replaced.
                    old.detach();
                    registrations.remove(overlay);
                }
                registration = new Registration(article, overlay, view);
                registrations.put(overlay, registration);
                registration.attach();
            }
        }
        // Runs even when the view was already registered. Re-entering registerOverlay from the
        // children is possible because Java monitors are reentrant.
        if (view instanceof IBindableOverlayView) {
            ((IBindableOverlayView) view).registerChildrenForBinding(this);
        }
        // Replays only for a new registration, and outside the lock, because handleMatch calls
        // into the view.
        if (registration != null) {
            applyLastPropertyValues(registration);
        }
    }

    /**
     * Cancels the action tasks the overlay's events started; tasks that target it later find no
     * view and do nothing.
     */
    public void unregisterOverlay(Article article, Overlay overlay) {
        if (article == null || overlay == null) {
            return;
        }
        Registration registration;
        synchronized (this) {
            Map<Overlay, Registration> registrations = _registrations.get(article.getId());
            registration = registrations == null ? null : registrations.remove(overlay);
            if (registration == null) {
                return;
            }
            registration.detach();
        }
        // Cancels by overlay id, after the lock is released, as setCurrentFolio does.
        _scheduler.cancelTasksById(overlay.id);
        if (registration.view instanceof IBindableOverlayView) {
            ((IBindableOverlayView) registration.view).unregisterChildrenForBinding(this);
        }
    }

    /**
     * Overlay ids are unique only within their container, so the latest registration wins.
     * Returns null when no overlay of the article has this id.
     */
    public synchronized View getOverlayById(Article article, String id) {
        Map<Overlay, Registration> registrations = article == null ? null : _registrations.get(article.getId());
        View result = null;
        if (registrations != null && id != null) {
            // No break: the last match in registration order wins. A re-registered overlay is
            // removed and put again, so it moves to the end.
            for (Registration registration : registrations.values()) {
                if (id.equals(registration.overlay.id)) {
                    result = registration.view;
                }
            }
        }
        if (result == null) {
            // Also logged when id is null.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Bindings - no overlay '%s' registered", id);
        }
        return result;
    }

    // INTERNAL

    /**
     * Runs the sender's own bindings for this event type. A binding's target names the overlay
     * its actions act on when they name none themselves; by default that is the sender. A new
     * event replaces the tasks the same event of the same overlay still runs.
     */
    private void onEvent(Registration registration, IBindableOverlayView.Event event) {
        if (!(registration.overlay instanceof BindableOverlay)) {
            return;
        }
        String senderId = registration.overlay.id;
        List<Runnable> tasks = new ArrayList<>();
        for (IOverlayBinding binding : ((BindableOverlay) registration.overlay).bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == event.type) {
                OnEventOverlayBinding onEvent = (OnEventOverlayBinding) binding;
                IOverlayView sender = event.view;
                // A target that is not registered, or not an IOverlayView, leaves the acting view
                // as the sender.
                if (onEvent.target != null) {
                    View target = getOverlayById(registration.article, onEvent.target);
                    if (target instanceof IOverlayView) {
                        sender = (IOverlayView) target;
                    }
                }
                // senderId stays the id of the overlay that fired, even when the actions act on
                // the target, so cancellation follows the sender.
                Runnable task = OverlayActionTasks.createTaskForAction(onEvent.action, sender, senderId, event.type, this);
                if (task != null) {
                    tasks.add(task);
                }
            }
        }
        if (!tasks.isEmpty()) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Bindings - '%s' %s runs %d task(s)", senderId, event.type, tasks.size());
            // Cancelled only when at least one task was built, and before scheduling, so the new
            // tasks are not cancelled themselves. An event with no matching bindings leaves
            // running tasks alone.
            _scheduler.cancelTasksByIdAndEventType(senderId, event.type);
            for (Runnable task : tasks) {
                _scheduler.schedule(task, senderId, event.type);
            }
        }
    }

    private void onPropertyChange(Registration sender, IBindableOverlayView.PropertyChange change) {
        String senderId = sender.overlay.id;
        // An overlay without an id can never be a match target, so its changes are neither
        // recorded nor matched.
        if (senderId == null || change.name == null) {
            return;
        }
        List<Registration> matching;
        synchronized (this) {
            // Recorded before matching, even when nothing matches yet. A null value is recorded
            // too and later replays as no match.
            _lastPropertyValues.put(propertyKey(sender.article, senderId, change.name), change.value);
            Map<Overlay, Registration> registrations = _registrations.get(sender.article.getId());
            // Handlers run on a copy outside the lock, so a handler that registers or unregisters
            // overlays does not modify the map being iterated.
            matching = registrations == null ? new ArrayList<Registration>() : new ArrayList<>(registrations.values());
        }
        for (Registration registration : matching) {
            // The sender itself is included when it has a match binding on its own id.
            for (MatchOverlayBinding match : registration.matchBindings()) {
                if (senderId.equals(match.target) && change.name.equals(match.attributeToMatch)) {
                    registration.handleMatch(match, change.value);
                }
            }
        }
    }

    private void applyLastPropertyValues(Registration registration) {
        for (MatchOverlayBinding match : registration.matchBindings()) {
            String value;
            synchronized (this) {
                String key = propertyKey(registration.article, match.target, match.attributeToMatch);
                // containsKey tells a recorded null, which replays as no match, from a property
                // never announced, which is skipped.
                if (!_lastPropertyValues.containsKey(key)) {
                    continue;
                }
                value = _lastPropertyValues.get(key);
            }
            registration.handleMatch(match, value);
        }
    }

    private static String propertyKey(Article article, String overlayId, String name) {
        // Article "a1", overlay "btn", property "state" gives "a1\nbtn\nstate". A null target or
        // attribute gives a key containing "null", which onPropertyChange never stores.
        return article.getId() + "\n" + overlayId + "\n" + name;
    }

    /**
     * One registered view; it holds its signal handlers, which the signals only keep weakly.
     */
    private final class Registration {
        final Article article;
        final Overlay overlay;
        final View view;
        private Signal.Handler<IBindableOverlayView.Event> _eventHandler;
        private Signal.Handler<IBindableOverlayView.PropertyChange> _propertyHandler;

        Registration(Article article, Overlay overlay, View view) {
            this.article = article;
            this.overlay = overlay;
            this.view = view;
        }

        void attach() {
            if (view instanceof IBindableOverlayView) {
                IBindableOverlayView bindable = (IBindableOverlayView) view;
                // The handlers live in fields so they live as long as this Registration stays in
                // the map.
                _eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
                    @Override
                    public void onDispatch(IBindableOverlayView.Event event) {
                        onEvent(Registration.this, event);
                    }
                };
                _propertyHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                    @Override
                    public void onDispatch(IBindableOverlayView.PropertyChange change) {
                        onPropertyChange(Registration.this, change);
                    }
                };
                bindable.getEventSignal().add(_eventHandler);
                bindable.getPropertyChangeSignal().add(_propertyHandler);
            }
        }

        void detach() {
            if (view instanceof IBindableOverlayView) {
                ((IBindableOverlayView) view).getEventSignal().remove(_eventHandler);
                ((IBindableOverlayView) view).getPropertyChangeSignal().remove(_propertyHandler);
            }
        }

        List<MatchOverlayBinding> matchBindings() {
            List<MatchOverlayBinding> result = new ArrayList<>();
            // Empty unless both the overlay and the view are bindable, so handleMatch only ever
            // runs on an IBindableOverlayView.
            if (overlay instanceof BindableOverlay && view instanceof IBindableOverlayView) {
                for (IOverlayBinding binding : ((BindableOverlay) overlay).bindings) {
                    if (binding instanceof MatchOverlayBinding) {
                        result.add((MatchOverlayBinding) binding);
                    }
                }
            }
            return result;
        }

        /**
         * A null value, or a null valueToMatch, always passes false.
         */
        void handleMatch(MatchOverlayBinding match, String value) {
            ((IBindableOverlayView) view).handleMatch(match, value != null && value.equals(match.valueToMatch));
        }
    }
}
