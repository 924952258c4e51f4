package com.elretor.zombie.foliomodel;

/**
 * Binds an action to an event, as described in {@link OnEventOverlayBinding.Type}.
 * Binding looks like:
 * <onEvent type="click" targets="{:id_expression:}"> <!-- on click -->
 * 	<play targets="{:id_expression:}" />
 * </onEvent>
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {
	public enum Type {
		/**
		 * Token indicating that named overlays should be animated
		 */
		CLICK("click"),

		/**
		 * Token indicating that a double tap gesture can trigger an action.
		 */
		DOUBLECLICK("doubleclick"),

		/**
		 * Token indicating that named overlays should be animated
		 */
		ENTERVIEW("enterview");

		private String _name;

		private Type(String name) {
			_name = name;
		}

		/**
		 * Gets a string that represents this OnEventType instance.
		 */
		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Gets a new instance of OnEventType based on the given string.
		 */
		public static Type fromString(String type) {
			if (type != null) {
				for (Type v : Type.values()) {
					// Case-insensitive match on the token, so 'CLICK' yields CLICK. Null or
					// unknown text throws IllegalArgumentException.
					if (type.equalsIgnoreCase(v.toString()))
						return v;
				}
			}
			throw new IllegalArgumentException("Unknown event type value");
		}
	}

	public OnEventOverlayBinding(Type type) {
		this.type = type;
	}

	public Type type;
	/**
	 * An expression identifying one or more overlays that will have an animation
	 * fired when the user triggers the corresponding event.
	 * If left null then animation will be performed on the overlay the event handler is in.
	 */
	public String target;
	/**
	 * Holds a single action; an OverlayActionGroup can stand here for several. It stays null until
	 * assigned, as does target.
	 */
	public BaseOverlayAction action;
}
