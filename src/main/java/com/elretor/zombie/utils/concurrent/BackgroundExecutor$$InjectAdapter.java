/*
 * Dagger binding that gives the object graph a BackgroundExecutor by calling its public
 * no-argument constructor.
 */
package com.elretor.zombie.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    // Registers the class under its provide key and members key; true marks the binding as a
    // singleton, matching @Singleton on BackgroundExecutor.
    super("com.elretor.zombie.utils.concurrent.BackgroundExecutor", "members/com.elretor.zombie.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }
}
