package com.elretor.zombie.foliomodel;

/**
 * Overlay that looks like a button.  When clicked and a contained click action
 * bound to the button will be executed.
 */
public class ButtonOverlay extends BindableOverlay {
	/**
	 * The bindings list starts empty. Every state asset below stays null until assigned, and the
	 * state fade defaults to 500 ms.
	 */
	public ButtonOverlay(String id) {
		super(id);
	}

	public Asset landscapeNormalAsset; // Asset used when button is shown and enabled
	public Asset landscapeDownAsset; // Asset used when button is shown, enabled and pressed
	public Asset landscapeDisabledAsset; //  Asset used when button is shown and disabled
	public Asset landscapeSelectedAsset; // Asset used when button is shown, enabled and selected
	public Asset portraitNormalAsset; // Asset used when button is shown and enabled
	public Asset portraitDownAsset; // Asset used when button is shown, enabled and pressed
	public Asset portraitDisabledAsset; //  Asset used when button is shown and disabled
	
	/**
	 * Duration (in ms) of fade-out when the button
	 * state changes, after which point the new
	 * button state is fully visible. Defaults
	 * to 500ms if not specified.
	 */
	public int stateTransitionDuration = 500;
}
