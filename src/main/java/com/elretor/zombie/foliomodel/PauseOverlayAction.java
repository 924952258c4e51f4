/*
 * Pause action with no fields of its own; only its type and inherited target and loopCount matter.
 */
package com.elretor.zombie.foliomodel;

public final class PauseOverlayAction extends OverlayAction {
}
