package com.elretor.zombie.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay designed to contain other overlays. This component handles actions
 * that form the container's API. (e.g. Sliding or playing an animation.)
 */
public class ScrollableFrameOverlay extends BindableOverlay {
	public ScrollableFrameOverlay(String id) {
		super(id);
	}
	
	/**
	 * Scroll indicators should be displayed if true, hidden otherwise.
	 */
	public boolean showScrollIndicators;
	{
		showScrollIndicators = true;
	}
	
	/**
	 * Container allows vertical scroll when true, does not allow otherwise.
	 */
	public boolean allowVerticalScroll;
	{
		// Both scroll axes are off by default, so content does not scroll until one is enabled.
		allowVerticalScroll = false;
	}
	
	/**
	 * Container allows horizontal scroll when true, does not allow otherwise.
	 */
	public boolean allowHorizontalScroll;
	{
		allowHorizontalScroll = false;
	}
	
	/**
	 * This is the portion of the container that a user may scroll in portrait orientation.
	 */
	public Rect portraitScrollableBounds;
	{
		// Null until assigned, like the landscape bounds below.
		portraitScrollableBounds = null;
	}
	
	/**
	 * This is the portion of the container that a user may scroll in landscape orientation.
	 */
	public Rect landscapeScrollableBounds;
	{
		landscapeScrollableBounds = null;
	}
	
	/**
	 * Child overlays in portrait orientation.
	 */
	public final List<Overlay> portraitChildren;
	/**
	 * Child overlays in landscape orientation.
	 */
	public final List<Overlay> landscapeChildren;

	{
		// Final lists, created empty here and never replaced; callers fill them. Both chunk grids
		// stay null until assigned.
		portraitChildren = new ArrayList<Overlay>();
		landscapeChildren = new ArrayList<Overlay>();
	}
	
	/**
	 * Chunk to grid mapping for portrait orientation.
	 */
	public Overlay[][][] portraitOverlayChunkGrid;
	
	/**
	 * Chunk to grid mapping for landscape orientation.
	 */
	public Overlay[][][] landscapeOverlayChunkGrid;
}
