package com.elretor.zombie.foliomodel;

public class OverlayEvent {
	/**
	 * Specifies the handler for an overlay event.
	 */
	public enum Handler {
		/**
		 * Handler for overlay that dispatches a scroll action
		 */
		SCROLL("scroll"),

		/**
		 * This overlay should dispatch a changeState action.
		 */
		CHANGE_STATE("changeState");

		private String _name;

		private Handler(String name) {
			_name = name;
		}

		/**
		 * Gets a string that represents this OverlayEventHandler instance.
		 */
		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Gets a new instance of OverlayEventHandler based on the given string.
		 */
		public static Handler fromString(String type) {
			if (type != null) {
				for (Handler v : Handler.values()) {
					// Tokens are camelCase and matched case-sensitively. 'changeState' matches,
					// but 'changestate' or null throws IllegalArgumentException.
					if (type.equals(v.toString()))
						return v;
				}
			}
			throw new IllegalArgumentException("Unknown container event handler");
		}
	}

	/**
	 * Specifies the type of an overlay event
	 */
	public enum Type {
		/**
		 * Token indicating a vertical swipe
		 */
		VERTICAL_SWIPE("verticalSwipe"),

		/**
		 * Token indicating a horizontal swipe
		 */
		HORIZONTAL_SWIPE("horizontalSwipe");

		private String _name;

		private Type(String name) {
			_name = name;
		}

		/**
		 * Gets a string that represents this OverlayEventType instance.
		 */
		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Gets a new instance of OverlayEventType based on the given string.
		 */
		public static Type fromString(String type) {
			if (type != null) {
				for (Type v : Type.values()) {
					// Matching is exact here too: only 'verticalSwipe' and 'horizontalSwipe' are
					// accepted, and anything else throws.
					if (type.equals(v.toString()))
						return v;
				}
			}
			throw new IllegalArgumentException("Unknown container event type");
		}
	}

	/** This is the type of event that should trigger the parent Overlay's action. */
	public Type type;
	/** This is the handler for this event hooked up to the parent overlay. */
	public Handler handler;
	/** if this is true, the behavior of the handler should be reversed. */
	public boolean reverseDirection;

	{
		// type and handler stay null until assigned; only the direction flag has a default.
		reverseDirection = false;
	}
}
