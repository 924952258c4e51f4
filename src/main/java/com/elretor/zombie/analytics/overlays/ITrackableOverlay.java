/*
 * Lets an overlay expose the tracker that reports its analytics events.
 */
package com.elretor.zombie.analytics.overlays;

public interface ITrackableOverlay
{
	OverlayTracker getTracker();
}
