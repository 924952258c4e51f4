/*
 * Wraps the base overlay tracker so that start and stop reports alternate. A start is passed on
 * only when no start is outstanding, and a stop only after a reported start. One flag holds this
 * state; it is shared by both overrides and can be read or forced from outside.
 */
package com.elretor.zombie.analytics.overlays;

import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.model.Article;

public class OverlayStartTracker extends OverlayTracker
{
	private boolean _isStartAlreadyTracked;

	////////////////////////////////////////////////////////////////////////////

	public OverlayStartTracker( Overlay overlay, Article article, OverlayType overlayType )
	{
		super( overlay, article, overlayType );
	}

	////////////////////////////////////////////////////////////////////////////

	@Override
	public void trackStart( boolean isFromAutoStart )
	{
		if ( !_isStartAlreadyTracked )
		{
			_isStartAlreadyTracked = true;
			super.trackStart( isFromAutoStart );
		}
	}

	@Override
	public void trackStop()
	{
		if ( _isStartAlreadyTracked )
		{
			_isStartAlreadyTracked = false;
			super.trackStop();
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public boolean isStartAlreadyTracked()
	{
		return _isStartAlreadyTracked;
	}

	/**
	 * Setting the flag directly skips the pairing check. For example, setting true makes the next
	 * trackStart do nothing and lets the next trackStop report.
	 */
	public void setStartAlreadyTracked( boolean isAlreadyTracked )
	{
		_isStartAlreadyTracked = isAlreadyTracked;
	}
}
