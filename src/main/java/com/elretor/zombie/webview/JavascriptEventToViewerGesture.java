/*
 * Bridges touch events reported by page JavaScript to the app's gestures, deciding per gesture
 * whether the web view or the central FolioViewGestureDetector owns it. A touchmove that the
 * script consumed, or that the page can scroll, claims the gesture for the web view. An unconsumed
 * move with no owner yet is handed to the central detector on a later main-looper turn: the stored
 * down event and a synthetic move are replayed, then the web view's own handling is cancelled.
 * Gesture-ending events either send central a cancel or replay the stored down and up events.
 * Target, stored events and latest coordinates all live in the web view.
 */
package com.elretor.zombie.webview;

import static com.elretor.zombie.debug.log.DpsLogCategory.JS_BRIDGE;
import static com.elretor.zombie.debug.log.DpsLogCategory.WEBVIEW;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture
		implements JavascriptEventHandler
{
	/**
	 * Receives the replayed and synthetic MotionEvents.
	 */
	@Inject FolioViewGestureDetector _centralGestureDetector;

	private final DpsAbstractWebView _webView;

	public JavascriptEventToViewerGesture(final DpsAbstractWebView webView)
	{
		// Injection runs first, so the detector is set before any event can arrive.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_webView = webView;
	}

	@Override public void onJSEvent(String type, int x, int y, int deltaX, int deltaY, final boolean consumed)
	{
		// touchstart does not choose a gesture target; it only flags the down as returned, and
		// only on API 15.
		if( "touchstart".equals(type)) {
			DpsLog.d(JS_BRIDGE, "Handling touchstart.");
			// Only needed on API level 15
			if( Build.VERSION.SDK_INT == 15 ) {
				_webView.setDownReturned(true);
			}
		}

		if( "touchmove".equals(type) ) {
			DpsLog.d(JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
			// If the JS is consuming the event set the gesture target to the web view
			// OR if we can scroll with this
			if( consumed || canScroll(x, y, deltaX, deltaY) ) {
				DpsLog.d(WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
				_webView.setGestureTarget(GestureTarget.WEBVIEW);
			}

			// If the gesture is not consumed and does not have a target yet
			// it is handed to central from a deferred post on the main looper
			if( !consumed && (_webView.getGestureTarget() == GestureTarget.UNKNOWN) ) {
				// The hand-off runs in a later main-thread message, not in this callback, so the
				// detector is asked inside it whether it still handles the pointer.
				final Handler handler = new Handler( Looper.getMainLooper() );
				handler.post(new Runnable() {
					@Override
					public void run() {
						// May be null, in which case only the synthetic move is sent.
						MotionEvent down = _webView.retrieveLatestDownEventForConsumption();

						if( _centralGestureDetector.isDpsHandlingPointer() ) {
							DpsLog.d(JS_BRIDGE, "Sending move to central");

							_webView.setGestureTarget(GestureTarget.CENTRAL);

							if( down != null ) {
								// Moving the event to its raw position makes x/y equal the screen
								// coordinates, e.g. raw (300, 820) gives x=300, y=820.
								down.setLocation(down.getRawX(), down.getRawY());
								DpsLog.d(JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
										down.hashCode(), down.getAction(), down.getX(), down.getY(), down.getRawX(), down.getRawY());
								_centralGestureDetector.onTouchEvent(down);
								down.recycle();
							}

							// Synthetic move at the web view's latest coordinates, with zero down
							// and event times and no meta state.
							MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
							DpsLog.d(JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
									move.hashCode(), move.getAction(), move.getX(), move.getY(), move.getRawX(), move.getRawY());
							_centralGestureDetector.onTouchEvent(move);

							// Set the webview as consuming this so it ignores further events
							MotionEvent consumingEvent = MotionEvent.obtain(move);
							consumingEvent.setAction( MotionEvent.ACTION_CANCEL );

							_webView.consumeTouchEvent(consumingEvent);
							consumingEvent.recycle();
							move.recycle();
						} else {
							DpsLog.d(JS_BRIDGE, "WAS going to send move to central, but am too late.");
						}
					}
				});
			}
		} else if( "touchend".equals(type) || "touchcancel".equals(type) || "touchleave".equals(type) ) {
			DpsLog.d(JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

			// Touch-end handling is also deferred to the main thread, with consumed captured as
			// final for use there.
			final Handler handler = new Handler( Looper.getMainLooper() );
			handler.post(new Runnable() {
				@Override
				public void run() {
					// If the webview is consuming, just send a cancel to central
					if (consumed || (_webView.getGestureTarget() == GestureTarget.WEBVIEW)) {
						// When the web view owns the gesture, central gets only a cancel built
						// from the stored up event, ending anything it had started.
						MotionEvent up = _webView.retrieveLatestUpEventForConsumption();

						if (up != null) {
							up.setAction(MotionEvent.ACTION_CANCEL);
							DpsLog.d(JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
									up.hashCode(), up.getAction(), up.getX(), up.getY(), up.getRawX(), up.getRawY());
							_centralGestureDetector.onTouchEvent(up);
						}
					} else {
						// Replay the latest down and up events to central in a further post
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override public void run() {
								// Down is replayed before up, so central sees a complete
								// down-then-up sequence.
								MotionEvent down = _webView.retrieveLatestDownEventForConsumption();

								if (down != null) {
									_centralGestureDetector.onTouchEvent(down);
									down.recycle();
								}

								MotionEvent up = _webView.retrieveLatestUpEventForConsumption();

								if( up != null ) {
									_centralGestureDetector.onTouchEvent(up);
									up.recycle();
								}
							}
						});
					}
				}
			});
		}
	}

	@Override public boolean canScroll(int x, int y, final int deltaX, final int deltaY)
	{
		// Integer division: with deltaX=10, deltaY=5 gives 0 (horizontal) and deltaY=15 gives 1
		// (vertical); deltaX=0 counts as vertical through MAX_VALUE.
		final int slopeFactor = ( deltaX != 0 ) ? Math.abs( deltaY / deltaX ) : Integer.MAX_VALUE;

		// A horizontal move scrolls only if isOffsetX holds and x and deltaX are positive, so
		// deltaX=-10 never does; a vertical move needs isOffsetY, y>0 and deltaY>0.
		return ( ( slopeFactor < 1 ) && _webView.isOffsetX() && (x > 0) && (deltaX > 0) ) ||
				 ( ( slopeFactor >= 1 ) && _webView.isOffsetY() && (y > 0) && (deltaY > 0) );
	}
}
