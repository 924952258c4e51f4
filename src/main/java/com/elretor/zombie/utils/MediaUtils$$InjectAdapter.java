/*
 * Dagger binding that creates MediaUtils with its no-argument constructor. That constructor
 * fetches the AudioManager itself, so nothing is injected.
 */
package com.elretor.zombie.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("com.elretor.zombie.utils.MediaUtils", "members/com.elretor.zombie.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    MediaUtils result = new MediaUtils();
    return result;
  }
}
