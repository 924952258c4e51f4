package com.elretor.zombie.foliomodel;

/**
 * Marker interface for overlay binding objects. 
 */
public interface IOverlayBinding {
}
