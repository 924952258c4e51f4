/*
 * Lets Dagger build a PdfManager and fill its fields. attach looks up the BackgroundExecutor
 * binding, and getDependencies reports it both as a constructor dependency and as a field
 * dependency. get passes the executor to the constructor and then injects the field again.
 */
package com.elretor.zombie.pdf;

import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's inject() method.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements Provider<PdfManager>, MembersInjector<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton on PdfManager.
    super("com.elretor.zombie.pdf.PdfManager", "members/com.elretor.zombie.pdf.PdfManager", true, PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  /**
   * The executor is both a constructor and a members dependency.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Builds the manager with the executor, then injects fields.
   */
  @Override public PdfManager get() {
    PdfManager result = new PdfManager(_backgroundExecutor.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PdfManager object) {
    // Overwrites the field that the constructor already set, using a value from the same binding.
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
