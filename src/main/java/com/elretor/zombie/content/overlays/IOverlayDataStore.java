package com.elretor.zombie.content.overlays;

import com.elretor.zombie.foliomodel.Overlay;

/**
 * This interface is responsible for persisting the data related to an overlay that we want to keep 
 * around after it has been dismissed, so that it can be restored if the view is re-created.
 */
public interface IOverlayDataStore {

    /**
     * Store the overlay data (state, view model, etc) that is necessary to re-create the overlay
     * in the event that it is destroyed and recreated
     */
    public abstract void storeDataForOverlay(Overlay overlay, Object data);

    /**
     * Retrieve the overlay data (state, view model, etc) that was previously stored for the
     * overlay.
     */
    public abstract Object retrieveDataForOverlay(Overlay overlay);

}
