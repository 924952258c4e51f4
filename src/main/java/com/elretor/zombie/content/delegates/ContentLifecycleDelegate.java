package com.elretor.zombie.content.delegates;

import android.view.View;

import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.LoadPriority;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides implementation for IContentLifecycle
 * This object will handle managing all the lifecycle and ready state business logic.
 * For more info on the IContentLifecycle interface see documentation on it.
 */
public class ContentLifecycleDelegate implements IContentLifecycle
{
    /**
     * Starts as OUTSIDE with no location; the first onFar, onNear or onInView call sets both.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * Identity set of objects that hide the content; the view stays invisible while at least one
     * is present, so adding the same blocker twice counts once.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<>();
    protected ReadyState _readyState = ReadyState.NONE;
    protected final IContent _content;
    protected LoadPriority _loadPriority;
    protected final LoadPriority.ContentType _contentType;
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors what was added to the signal so a handler is registered at most once and only
     * removed if it was added here.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    /**
     * Both signals come from the given factory; the ready-to-display signal carries this
     * delegate's content and the visibility signal carries View visibility constants.
     */
    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory)
    {
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public void onOutside()
    {
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    @Override
    public void onFar(int order, WindowLocation location)
    {
        _state = LifecycleState.FAR;
        _location = location;
        // Keeps the existing LoadPriority object when type, state and order are unchanged, so
        // repeated calls with the same order allocate nothing.
        updateLoadPriority(order);
    }

    @Override
    public void onNear(int order, WindowLocation location)
    {
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(order);
    }

    @Override
    public void onInView()
    {
        _state = LifecycleState.IN_VIEW;;
        _location = WindowLocation.IN_VIEW;
        // In view always uses sub priority 0, so ordering within IN_VIEW is by state alone.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar()
    {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        // Cleared so the next onFar, onNear or onInView builds a fresh priority; getLoadPriority
        // returns null until then.
        _loadPriority = null;
        // Drops every ready-to-display handler on exit, so listeners must re-register when the
        // content comes back.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    @Override
    public void onFocus()
    {
        _isFocused = true;
    }

    @Override
    public void onUnfocus()
    {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState()
    {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation()
    {
        return _location;
    }

    @Override
    public synchronized boolean isFocused()
    {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState readyState)
    {
        // Locks on the current enum value, which changes on assignment, so two callers may hold
        // different monitors; the lifecycle getters use the instance monitor instead.
        synchronized (_readyState) {
            if(_readyState != readyState)
            {
                _readyState = readyState;
                // Dispatches only on a real change, e.g. NONE to PARTIAL fires once and a second
                // PARTIAL call fires nothing.
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority()
    {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState()
    {
        synchronized (_readyState) {
            return _readyState;
        }
    }

    /**
     * This method will add and register a visibility blocker for this content. When the first
     * blocker is registered the content's visibility will be set to invisible.
     * @param blocker The object that will block content visibility
     * @return True if the blocker was added and made the content invisible, false if not.
     */
    @Override
    public boolean addVisibilityBlocker(Object blocker)
    {
        boolean result = false;
        if(_visibilityBlockers.add(blocker))
        {
            // Only the first blocker hides the view; later blockers just add to the count.
            if (_visibilityBlockers.size() == 1)
            {
                result = true;
                setContentVisibility(blocker, View.INVISIBLE);
            }
        }
        return result;
    }

    /**
     * This method will remove a registered visibility blocker for this content. When the last
     * blocker is removed the content's visibility will be set to visible.
     * @param blocker The object that blocked content visibility
     * @return True if the blocker was removed and made the content visible, false if not.
     */
    @Override
    public boolean removeVisibilityBlocker(final Object blocker)
    {
        boolean result = false;
        if(_visibilityBlockers.remove(blocker))
        {
            // The view is shown again only when the last blocker leaves, e.g. two blockers need
            // two removals.
            if (_visibilityBlockers.isEmpty())
            {
                result = true;
                setContentVisibility(blocker, View.VISIBLE);
            }
        }
        return result;
    }

    protected void setContentVisibility(Object blocker, int visibility)
    {
        // The view is changed before listeners hear about it, so handlers see the new visibility
        // already applied.
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal()
    {
        return _changingVisibilitySignal;
    }

    /**
     * Create or reuse a load priority object to signal to the load priority manager what to load.
     * @param order The sub priority to assign in relation to other ordered items. Works in conjunction
     *              with WindowLocation.
     */
    protected void updateLoadPriority( int order ) {
        // A new object is built whenever any field differs, so holders of an older LoadPriority
        // keep the old values.
        if( (_loadPriority == null)
            || (_loadPriority.getContentType() != _contentType)
            || (_loadPriority.getLifecycleState() != _state)
            || (_loadPriority.getSubPriority() != order) )
        {
            _loadPriority = new LoadPriority(_contentType, _state, order);
        }
    }
}
