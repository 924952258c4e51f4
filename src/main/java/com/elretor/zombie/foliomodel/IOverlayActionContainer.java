package com.elretor.zombie.foliomodel;

/**
 * Marker interface for {@link OverlayActionGroup} or
 * {@link OnEventOverlayBinding}.
 */
public interface IOverlayActionContainer {
}
