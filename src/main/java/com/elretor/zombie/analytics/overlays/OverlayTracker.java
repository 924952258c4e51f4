/*
 * Reports analytics events for one overlay of a folio article through the injected TrackerService.
 * The constructor records the overlay id, its type and the article index. It then injects its
 * dependencies and derives which screen the overlay sits on, mirrored for right-bound folios.
 * Trackers can be chained with setParent: a user-initiated start on an inner overlay is reported
 * again by each ancestor as a start triggered by that inner overlay. Each tracker's own reporting
 * can be turned off without stopping this propagation.
 */
package com.elretor.zombie.analytics.overlays;

import android.graphics.Rect;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.AnalyticsEventHelper;
import com.elretor.zombie.analytics.EngagementType;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.model.Article;

import javax.inject.Inject;

public class OverlayTracker
{
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	protected TrackerService _trackerService;

	////////////////////////////////////////////////////////////////////////////

	protected String _overlayName;
	/**
	 * Tracker of the enclosing overlay; null for a top-level overlay, which ends the upward
	 * propagation.
	 */
	protected OverlayTracker _parent;
	protected int _screenIndex;
	protected int _stackIndex;

	/**
	 * When false, this tracker sends no start or stop events of its own. It still forwards
	 * inner-triggered starts to its parent.
	 */
	protected boolean _ownTrackingEnabled;

	protected OverlayType _overlayType;

	////////////////////////////////////////////////////////////////////////////

	public OverlayTracker( Overlay overlay, Article overlayArticle, OverlayType overlayType )
	{
		_overlayName = overlay.id;
		_overlayType = overlayType;

		_ownTrackingEnabled = true;

		_stackIndex = overlayArticle.getIndex();

		// Injection must come before computeScreenIndex and the right-binding adjustment, because
		// both use _folioViewUtils.
		MainApplication.getApplication().getApplicationGraph().inject( this );

		_screenIndex = computeScreenIndex( overlay, overlayArticle );

		if ( overlayArticle.getFolio() != null && overlayArticle.getFolio().isRightBinding() )
		{
			_screenIndex = AnalyticsEventHelper.adjustScreenIndexForRightBinding( _screenIndex, overlayArticle,
					_folioViewUtils.articleIsPortrait( overlayArticle ) );
		}
	}

	////////////////////////////////////////////////////////////////////////////

	protected int computeScreenIndex( Overlay overlay, Article overlayArticle )
	{
		// Stays 0 for smooth-scrolling articles. Missing bounds give -1 instead.
		int screenIndex = 0;
		if ( !_folioViewUtils.isCurrentArticleSmoothscrolling( overlayArticle ) )
		{
			Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds( overlay, overlayArticle );
			Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions( overlayArticle.getFolio() );

			if ( overlayBounds == null )
			{
				DpsLog.w( DpsLogCategory.ANALYTICS, "overlayBounds is null" );
				screenIndex = -1;
			}
			else
			{
				LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy( overlayArticle );
				if ( layoutType == LayoutType.VERTICAL )
				{
					// Integer division of the overlay's center by one screen's size picks the
					// screen. For example, centerY 2500 with a height of 1024 gives screen 2.
					screenIndex = overlayBounds.centerY() / folioDimensions.height;
				}
				else
				{
					screenIndex = overlayBounds.centerX() / folioDimensions.width;
				}
			}
		}

		return screenIndex;
	}

	////////////////////////////////////////////////////////////////////////////

	public void trackView()
	{
		_trackerService.trackFolioOverlayView( _overlayName, _overlayType, _stackIndex, _screenIndex );
	}

	protected void trackUserInitiatedStartTriggeredByInnerOverlay( String innerOverlayName, OverlayType innerOverlayType )
	{
		// Each ancestor reports a user-initiated start naming the original inner overlay, not the
		// child that forwarded it.
		doOwnTrackStart( false, innerOverlayName, innerOverlayType );

		if ( _parent != null )
		{
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay( innerOverlayName, innerOverlayType );
		}
	}

	public void trackStart( boolean isFromAutoStart )
	{
		doOwnTrackStart( isFromAutoStart, null, null );

		// Auto-started overlays do not notify the parent; only user-initiated starts propagate
		// upward.
		if ( _parent != null && !isFromAutoStart )
		{
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay( _overlayName, _overlayType );
		}
	}

	protected void doOwnTrackStart( boolean isFromAutoStart, String triggeringOverlayName, OverlayType triggeringOverlayType )
	{
		if (_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex, isFromAutoStart ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED, triggeringOverlayName, triggeringOverlayType);
		}
	}

	public void trackStop()
	{
		if (_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public void setParent( OverlayTracker parent )
	{
		_parent = parent;
	}

	public void setOwnTrackingEnabled( boolean enabled )
	{
		_ownTrackingEnabled = enabled;
	}
}
