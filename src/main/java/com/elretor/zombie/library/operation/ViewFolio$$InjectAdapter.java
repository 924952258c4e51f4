/*
 * Dagger binding that fills the @Inject field of a ViewFolio. attach() requests the
 * FolioOpenController binding and Operation's members binding from the Linker, and
 * getDependencies() lists both for injection. injectMembers() sets _folioOpenController, then lets
 * the Operation binding inject the superclass members on the same object; attach() must run first
 * or the bindings are null.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    super(null, "members/com.elretor.zombie.library.operation.ViewFolio", false, ViewFolio.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("com.elretor.zombie.library.FolioOpenController", ViewFolio.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", ViewFolio.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_folioOpenController);
    injectBindings.add(supertype);
  }

  @Override
  public void injectMembers(ViewFolio object) {
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
