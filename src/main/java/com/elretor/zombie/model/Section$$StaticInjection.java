/*
 * Fills Section's static PersistenceManager field. attach must run first to resolve the binding;
 * inject then stores the provided instance in Section._persistenceManager, which Section.getDao
 * needs before its first call.
 */
package com.elretor.zombie.model;

import com.elretor.zombie.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Section$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.zombie.persistence.PersistenceManager", Section.class);
  }

  @Override public void inject() {
    Section._persistenceManager = _persistenceManager.get();
  }
}
