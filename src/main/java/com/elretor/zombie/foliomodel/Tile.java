/*
 * Page tile holding an index, content asset, bounds and two thumbnails fixed at construction, plus
 * a growable list of overlays.
 */
package com.elretor.zombie.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {
	public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
		this.index = index;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}

	public final int index;
	public final Asset content;
	public final Rect bounds;
	public final Asset scrubberThumbnail;
	public final Asset browseThumbnail;
	public final List<Overlay> overlays;

	{
		// The list reference is final but starts empty, so callers add overlays after
		// construction.
		overlays = new ArrayList<Overlay>();
	}
}
