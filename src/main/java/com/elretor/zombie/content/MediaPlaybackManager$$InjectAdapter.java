/*
 * Dagger binding for MediaPlaybackManager. attach must run before get or injectMembers, because it
 * asks the Linker for the ActivityLifecycleService and MediaUtils bindings that those methods
 * read. get builds the manager with its no-argument constructor and then assigns both
 * package-private fields from the linked bindings.
 */
package com.elretor.zombie.content;

import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link MediaPlaybackManager} and injects its annotated fields.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key with the "members/" prefix, the
    // singleton flag set to true, and the class that requires these dependencies.
    super("com.elretor.zombie.content.MediaPlaybackManager", "members/com.elretor.zombie.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elretor.zombie.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.elretor.zombie.utils.MediaUtils", MediaPlaybackManager.class);
  }

  /**
   * Both dependencies go into the members set because they are filled into fields after
   * construction, not passed to the constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
