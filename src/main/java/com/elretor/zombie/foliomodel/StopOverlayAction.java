package com.elretor.zombie.foliomodel;

/**
 * Stops the target overlay.
 */
public final class StopOverlayAction extends OverlayAction {
}
