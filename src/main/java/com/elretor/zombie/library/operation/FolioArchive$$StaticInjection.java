package com.elretor.zombie.library.operation;

import com.elretor.zombie.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code dagger.internal.StaticInjection} implementation which uses Dagger
 * Injection to fill static fields of the {@link com.elretor.zombie.library.operation.FolioArchive} class.
 */
public final class FolioArchive$$StaticInjection extends StaticInjection
{

  /**
   * Fills only the static _persistenceManager, which getDao() needs before any instance is
   * created.
   */
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.zombie.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override
  public void inject()
  {
    // Must run before FolioArchive.getDao() is first called, otherwise that call throws a
    // NullPointerException.
    FolioArchive._persistenceManager = _persistenceManager.get();
  }

}
