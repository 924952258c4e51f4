/*
 * Dagger binding for BackgroundAudioService: attach looks up the MediaPlaybackManager and
 * OverlayFactory bindings by their keys, getDependencies reports them as member-injection
 * dependencies, and injectMembers copies their instances into the service's package-private
 * @Inject fields. get() builds a service with its no-argument constructor and injects it. attach
 * must run before injectMembers or get, because both binding fields are null until then.
 */
package com.elretor.zombie.content.overlays;

import com.elretor.zombie.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that injects members and provides instances.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
	private Binding<MediaPlaybackManager> _mediaPlaybackManager;
	private Binding<OverlayFactory> _overlayFactory;

	public BackgroundAudioService$$InjectAdapter() {
		super("com.elretor.zombie.content.overlays.BackgroundAudioService", "members/com.elretor.zombie.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elretor.zombie.content.MediaPlaybackManager", BackgroundAudioService.class);
		_overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.elretor.zombie.content.overlays.OverlayFactory", BackgroundAudioService.class);
	}

	/**
	 * Used internally to collect dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_mediaPlaybackManager);
		injectMembersBindings.add(_overlayFactory);
	}

	@Override
	public BackgroundAudioService get() {
		BackgroundAudioService result = new BackgroundAudioService();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance.
	 */
	@Override
	public void injectMembers(BackgroundAudioService instance) {
		// Each get() on a binding supplies the instance Dagger resolves for that key.
		instance._mediaPlaybackManager = _mediaPlaybackManager.get();
		instance._overlayFactory = _overlayFactory.get();
	}
}
