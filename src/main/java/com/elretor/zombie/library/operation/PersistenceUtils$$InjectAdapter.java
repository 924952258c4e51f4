package com.elretor.zombie.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code PersistenceUtils}'s constructor and members.
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {
  public PersistenceUtils$$InjectAdapter() {
    super("com.elretor.zombie.library.operation.PersistenceUtils", "members/com.elretor.zombie.library.operation.PersistenceUtils", true, com.elretor.zombie.library.operation.PersistenceUtils.class);
  }

  /**
   * get is used by dagger to retrieve a {@link javax.inject.Provider}'s value.
   */
  @Override
  public PersistenceUtils get() {
    // No dependencies, so the adapter needs no attach or getDependencies. The true flag in the
    // constructor marks it as a singleton.
    return new PersistenceUtils();
  }
}
