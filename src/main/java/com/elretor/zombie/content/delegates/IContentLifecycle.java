package com.elretor.zombie.content.delegates;

import com.elretor.zombie.content.IContent;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.signal.Signal;

/**
 * Ordinal order matters: subclasses compare ordinals, so entries must stay listed from farthest
 * (EXIT_FAR) to closest (IN_VIEW).
 */
public interface IContentLifecycle
{
    /**
     * Lifecycle state for content. Content varies in what it handles or does
     * depending on the lifecycle state of it.
     */
    public enum LifecycleState
    {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW
    }

    /**
     * Ordered from nothing ready to fully ready; each change fires the ready-to-display signal.
     */
    public enum ReadyState
    {
        NONE,
        PARTIAL,
        FULL
    }

    /**
     * Callback for when the view this web asset is attached is removed from the viewport. Typically,
     * should release all resources and prepare for when it will be put into view again.
     */
    public abstract void onOutside();

    /**
     * Callback for when the view this web asset is attached is far from the viewport.
     * @param order The sub priority to assign in relation to other ordered items. Works in conjunction
     *              with WindowLocation.
     * @param location The window location that caused the last load event
     */
    public abstract void onFar(int order, WindowLocation location);

    /**
     * Callback for when the view this web asset is attached is close to the viewport.
     * @param order The sub priority to assign in relation to other ordered items. Works in conjunction
     *              with WindowLocation.
     * @param location The window location that caused the last load event
     */
    public abstract void onNear(int order, WindowLocation location);

    /**
     * Callback for when the view this web asset is attached is visible on the
     * viewport. Typically, this is used for loading content.
     */
    public abstract void onInView();

    /**
     * Callback for when the view this web asset is attached is no longer visible in the
     * viewport. Once this fires, the content resets its last load priority.
     */
    public abstract void onExitFar();

    /**
     * Focus is tracked separately from the lifecycle state and does not change it here.
     */
    public abstract void onFocus();
    public abstract void onUnfocus();

    /**
     * Get the current lifecycle state of this content.
     * @return The current lifecycle state
     */
    public abstract LifecycleState getLifecycleState();

    /**
     * Get the current focused state for this overlay.
     * Note: Focus happens when it is hit with a gesture or if a view that is contained within it
     * has focus. Example: A user is typing into a web overlay, then the web overlay is considered to
     * have focus on.
     * @return True if focused on, false if not.
     */
    public abstract boolean isFocused();

    /**
     * Set the ready state of this content.
     * @see ReadyState
     * @param readyState The ready state to set.
     */
    public void setReadyState(ReadyState readyState);

    /**
     * Get the ready state of this content.
     * @see ReadyState
     * @return The ready state of the content.
     */
    public abstract ReadyState getReadyState();

    /**
     * ready to display handler used to register with this object to receive notification when
     * the ready state of this content changes
     *
     * @param handler the handler to call when the ready state changes.
     */
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);


    /**
     * This method removes ready to display handlers to stop receiving that notification.
     *
     * @param handler to remove from the sending notifications.
     */
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * This method will add and register a visibility blocker for this content. When the first
     * blocker is registered the content's visibility will be set to invisible.
     * @param blocker The object that will block content visibility
     * @return True if the blocker was added and made the content invisible, false if not.
     */
    public abstract boolean addVisibilityBlocker(final Object blocker);

    /**
     * This method will remove a registered visibility blocker for this content. When the last
     * blocker is removed the content's visibility will be set to visible.
     * @param blocker The object that blocked content visibility
     * @return True if the blocker was removed and made the content visible, false if not.
     */
    public abstract boolean removeVisibilityBlocker(final Object blocker);

    /**
     * Dispatches View.VISIBLE or View.INVISIBLE each time the first blocker is added or the last
     * one removed.
     */
    public abstract Signal<Integer> getChangingVisibilitySignal();
}
