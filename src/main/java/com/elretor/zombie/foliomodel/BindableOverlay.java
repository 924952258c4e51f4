package com.elretor.zombie.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class from which all overlays that perform overlay bindings
 * derive.
 */
public abstract class BindableOverlay extends Overlay {
	public BindableOverlay(String id) {
		super(id);
		// Created here so bindings is never null. The reference is final, but the list stays
		// mutable.
		bindings = new ArrayList<IOverlayBinding>();
	}
	
	/**
	 * Binds child overlays with particular attributes or properties to actions
	 */
	public final List<IOverlayBinding> bindings;
}
