/*
 * Dagger binding that gives the object graph a ThreadUtils by calling its public no-argument
 * constructor.
 */
package com.elretor.zombie.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    // Registers provide and members keys; true marks the binding singleton, matching @Singleton on
    // ThreadUtils.
    super("com.elretor.zombie.utils.concurrent.ThreadUtils", "members/com.elretor.zombie.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    return new ThreadUtils();
  }
}
