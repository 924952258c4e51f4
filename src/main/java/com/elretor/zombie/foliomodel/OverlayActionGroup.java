package com.elretor.zombie.foliomodel;

import java.util.List;

/**
 * This class wraps a list of actions targeted at a common Overlay object.
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
	/**
	 * actions stays null until assigned. A group is itself a BaseOverlayAction, so groups can nest
	 * inside other groups.
	 */
	public OverlayActionGroup(Type type) {
		this.type = type;
	}
	
	public enum Type {
		/** Indicates the actions should be executed in a sequential order. */
		SEQUENCE("sequence"),

		/**
		 * Indicates the actions should be executed in parallel. An action
		 * should be started immediately as all of the previous actions have
		 * been started, not necessarily completed.
		 */
		PARALLEL("parallel");

		private String _name;

		private Type(String name) {
			_name = name;
		}

		/**
		 * Gets a string that represents this OverlayActionGroupType instance.
		 */
		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Gets a new instance of OverlayActionGroupType based on the given
		 * string.
		 */
		public static Type fromString(String value) {
			if (value != null) {
				for (Type v : Type.values()) {
					// Exact, case-sensitive match: 'Sequence', null or unknown text throws
					// IllegalArgumentException.
					if (value.equals(v.toString()))
						return v;
				}
			}
			throw new IllegalArgumentException("Unknown group type");
		}
	}

	/** Determines how the actions in this group should be triggered. */
	public Type type;

	/** The actions that should be applied in this group. */
	public List<BaseOverlayAction> actions;
}
