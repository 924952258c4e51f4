/*
 * Fills a VideoOverlayView's five injected fields through Dagger's Binding and Linker API. attach
 * asks the linker for a binding of each dependency by its fully qualified key string,
 * getDependencies reports those bindings, and injectMembers copies each binding's current value
 * into the matching field of the view. attach has to run before the other two methods, because the
 * binding fields stay null until then.
 */
package com.elretor.zombie.content.overlays;

import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.folioview.gesture.FolioViewGestureDetector;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
	private Binding<FolioViewGestureDetector> _gestureDetector;
	private Binding<FolioViewModel> _folioViewModel;
	private Binding<BackgroundExecutor> _executor;
	private Binding<MediaPlaybackManager> _mediaManager;
	private Binding<ThreadUtils> _threadUtils;

	public VideoOverlayView$$InjectAdapter() {
		// The provide key is null, so this adapter cannot construct views and only injects the
		// members of an existing one. NOT_SINGLETON means Dagger caches no instance for it.
		super(null, "members/com.elretor.zombie.content.overlays.VideoOverlayView", NOT_SINGLETON, VideoOverlayView.class);
	}

	@Override
	public void attach(Linker linker) {
		_gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.elretor.zombie.folioview.gesture.FolioViewGestureDetector",
				VideoOverlayView.class);
		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elretor.zombie.folioview.model.FolioViewModel", VideoOverlayView.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
		_mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elretor.zombie.content.MediaPlaybackManager", VideoOverlayView.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", VideoOverlayView.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All five go into the members-injection set and none into getBindings, because the view
		// is built by its own constructor and only its fields are filled.
		injectMembersBindings.add(_gestureDetector);
		injectMembersBindings.add(_folioViewModel);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_mediaManager);
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(VideoOverlayView object) {
		object._gestureDetector = _gestureDetector.get();
		object._folioViewModel = _folioViewModel.get();
		object._executor = _executor.get();
		object._mediaManager = _mediaManager.get();
		object._threadUtils = _threadUtils.get();
	}
}
