package com.elretor.zombie.library.operation;

import com.elretor.zombie.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code RegisterReceipt}'s constructor and members.
 */
public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;
  public RegisterReceipt$$InjectAdapter() {
    // The null provide key and false flag make this a members-only binding. RegisterReceipt is
    // built by the factory through its protected constructor, not by the graph.
    super(null, "members/com.elretor.zombie.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.elretor.zombie.entitlement.EntitlementService", RegisterReceipt.class);
    // Requesting Operation's members binding lets fields declared on the superclass be injected as
    // well.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", RegisterReceipt.class, false, true);
  }

  /**
   * Used internally retrieve bindings for all transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members set because RegisterReceipt has no constructor injection.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used to set all instance fields that need injection.
   * 
   * Injectable dependencies that are final fields should be resolved
   * prior to this call being made.
   */
  @Override
  public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    // This class's field is set first, then the superclass's injected fields.
    supertype.injectMembers(object);
  }
}
