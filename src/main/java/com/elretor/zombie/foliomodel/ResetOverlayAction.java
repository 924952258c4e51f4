package com.elretor.zombie.foliomodel;

/**
 * Resets the target overlay to its default state.
 */
public final class ResetOverlayAction extends OverlayAction {
}
