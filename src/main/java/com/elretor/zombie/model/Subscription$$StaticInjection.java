/*
 * Fills Subscription's static PersistenceManager field. attach resolves the binding and must come
 * first; inject then stores the provided instance in Subscription._persistenceManager, which
 * Subscription.getDao uses on its first call.
 */
package com.elretor.zombie.model;

import com.elretor.zombie.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Subscription$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.zombie.persistence.PersistenceManager", Subscription.class);
  }

  @Override public void inject() {
    Subscription._persistenceManager = _persistenceManager.get();
  }
}
