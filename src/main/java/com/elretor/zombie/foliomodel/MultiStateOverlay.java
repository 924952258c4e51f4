package com.elretor.zombie.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Overlay with multiple named states. 
 */
public class MultiStateOverlay extends BindableOverlay {
	public MultiStateOverlay(String id) {
		super(id);
	}

	public static class State {
		public State(String id, MultiStateOverlay parent) {
			this.id = id;
			// parent links back to the owning overlay. Both child lists start empty, and their
			// references are never replaced.
			this.parent = parent;
			portraitChildren = new ArrayList<Overlay>();
			landscapeChildren = new ArrayList<Overlay>();
		}

		public final String id;
		public final MultiStateOverlay parent;
		public final List<Overlay> portraitChildren;
		public final List<Overlay> landscapeChildren;
		
		@Override
		public String toString() {
			return id;
		}
	}

	/**
	 * User gestures that can be used to move
	 * between states.
	 *
	 */
	public enum SwipeBehavior {
		NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE
	};

	public final Map<String, State> states;
	/**
	 * The state of the from which the
	 * overlay will start.
	 */
	public State defaultState;
	/**
	 * User gestures that can be used to
	 * switch between states. Defaults
	 * to no gestures if not specified.
	 */
	public SwipeBehavior swipeBehavior;
	/**
	 * If set, the overlay will not be shown
	 * until the state is explicitly changed
	 * using the changeState action. Defaults
	 * to false if not specified.
	 */
	public boolean hiddenUntilTriggered;
	/**
	 * If set to true, the user can switch from the last
	 * state to the first by using the next
	 * state action (inverse for previous state).
	 */
	public boolean circularViewEnabled;
	/**
	 * Duration (in ms) of fade-out when the
	 * state changes, after which point the
	 * new state is fully visible. Defaults
	 * to 500ms if not specified.
	 */
	public int stateTransitionDuration;

	{
		// Insertion order is kept. Putting an existing id replaces its State but keeps its
		// original position.
		states = new LinkedHashMap<String, State>();
		// defaultState stays null until assigned. Swiping is off, no looping occurs, and the fade
		// lasts 500 ms by default.
		swipeBehavior = SwipeBehavior.NONE;
		hiddenUntilTriggered = false;
		circularViewEnabled = false;
		stateTransitionDuration = 500;
	}
}
