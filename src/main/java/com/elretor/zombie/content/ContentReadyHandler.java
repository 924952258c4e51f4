package com.elretor.zombie.content;

import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.overlays.IOverlayView;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This content observer tracks whether a list of content has reached a {@link IContentLifecycle.ReadyState}.
 * It then instructs the listener to either show or hide the content based on 
 *	whether all the content is ready.
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {
	/**
	 * Invariant while enabled: every item of the content list is in exactly one of the pending and
	 * ready sets.
	 */
	private final ThreadUtils _threadUtils;
	private final Object _key;
	private final ContentReadyListener _listener;
	private final List<IContent> _contentList;
	private final IContentLifecycle.ReadyState _readyState;
	/**
	 * Readiness is an ordinal comparison, so any state at or after the requested ReadyState counts
	 * as ready.
	 */
	private final int _readyStateOrdinal;
	private final Set<IContent> _pendingContent = new HashSet<IContent>();
	private final Set<IContent> _readyContent = new HashSet<IContent>();
	private boolean _enabled = true;
	
	// Is the content shown?
	private boolean _contentShown = false;

	// Observer interface.
	public interface ContentReadyListener {
		public void onShowContent(Object key);
		public void onHideContent(Object key);
	}
	
	/**
	 * An empty content list leaves nothing pending, so the listener is told to show immediately in
	 * the constructor.
	 */
	public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
		_threadUtils = threadUtils;
		_key = key;
		_listener = listener;
		_contentList = contentList;
		_readyState = readyState;
		_readyStateOrdinal = readyState.ordinal();
	
		// Add listeners to content.
		for(IContent content : contentList) {
			// Track initial state of content.
			if(content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
				_readyContent.add(content);
			} else {
				_pendingContent.add(content);
			}
			// Subscribe listener to content.
			content.getLifecycleDelegate().addReadyToDisplayHandler(this);
		}
		
		// Show or hide the content as required.
		updateContentShown();
	}
	
	/**
	 * Enable/Disable this object.
	 */
	public void setEnabled(boolean enabled) {
		// Repeated calls with the same value do nothing, so handlers are never subscribed twice by
		// this method.
		if(_enabled != enabled) {
			_enabled = enabled;

			for(IContent content : _contentList) {
				// Add/Remove listeners to content.
				if(_enabled) {
					// Track initial state of content.
					if(content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
						_readyContent.add(content);
						_pendingContent.remove(content);
					} else {
						_pendingContent.add(content);
						_readyContent.remove(content);
					}
					// Subscribe listener to content.
					content.getLifecycleDelegate().addReadyToDisplayHandler(this);
				} else {
					// Stop listening to content.
					content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
					// Clearing inside the loop runs once per item; the sets are empty after the
					// loop either way.
					_pendingContent.clear();
					_readyContent.clear();
				}
			}

			// Show or hide the content as required.
			if(_enabled) {
				// On disable the shown flag is left as it was, so no hide callback is sent; the
				// next enable recomputes from fresh states.
				updateContentShown();
			}
		}
	}
	
	@Override
	public void onDispatch(final IContent content) {
		// Restrict control to main thread.
		if(!_threadUtils.isMainThread()) {
			// Reposts itself to the UI thread so that the sets and the shown flag are only changed
			// there.
			_threadUtils.runOnUiThread(new Runnable() { public void run() {
				onDispatch(content);
			}});
			return;
		}

		// Ignore updates if this gate is disabled.
		if(!_enabled) {
			// Events still queued for the UI thread after disabling are dropped here.
			return;
		}

		// Move to appropriate set based on current state.
		IContentLifecycle.ReadyState s = content.getLifecycleDelegate().getReadyState();
		int sOrdinal = s.ordinal();
		if(sOrdinal >= _readyStateOrdinal){
			_readyContent.add(content);
			_pendingContent.remove(content);
		} else {
			_pendingContent.add(content);
			_readyContent.remove(content);
		}
		String overlayId = (content instanceof IOverlayView) ? ((IOverlayView)content).getData().id : null;
		DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
				_key, s, _readyState, _pendingContent.size(), _readyContent.size(), content.getClass().getSimpleName(), overlayId);
		
		// Show or hide the content as required.
		updateContentShown();
	}
	
	/**
	 * Show or hide the content as required.
	 */
	private void updateContentShown() {
		// The listener only hears transitions: show once when pending becomes empty, hide once
		// when any item becomes pending again.
		if(_pendingContent.isEmpty()) {
			if(!_contentShown) {
				_contentShown = true;
				_listener.onShowContent(_key);
			}
		} else {
			if(_contentShown) {
				_contentShown = false;
				_listener.onHideContent(_key);
			}
		}
	}
}
