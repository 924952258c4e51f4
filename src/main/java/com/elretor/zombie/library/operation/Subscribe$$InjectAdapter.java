/*
 * Dagger binding that fills the @Inject fields of a Subscribe. attach() asks the Linker for the
 * EntitlementService and FolioFactory bindings and for Operation's members binding.
 * getDependencies() reports all three as injection dependencies, and injectMembers() reads them,
 * so attach() must have run first or the binding fields are still null.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    super(null, "members/com.elretor.zombie.library.operation.Subscribe", false, Subscribe.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.elretor.zombie.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.elretor.zombie.model.FolioFactory", Subscribe.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", Subscribe.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_entitlementService);
    injectBindings.add(_folioFactory);
    injectBindings.add(supertype);
  }

  @Override
  public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    // The subclass fields are set first, then the Operation members binding fills whatever the
    // superclass injects on the same object.
    supertype.injectMembers(object);
  }

}
