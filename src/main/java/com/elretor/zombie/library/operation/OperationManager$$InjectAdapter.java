package com.elretor.zombie.library.operation;

import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code OperationManager}'s constructor and members.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    super("com.elretor.zombie.library.operation.OperationManager", "members/com.elretor.zombie.library.operation.OperationManager", true, com.elretor.zombie.library.operation.OperationManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The executor is requested as a constructor dependency of OperationManager.
    executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", com.elretor.zombie.library.operation.OperationManager.class);
  }

  /**
   * Used internally retrieve bindings for all transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Added to the get set because it is a constructor argument. OperationManager has no injected
    // fields.
    getBindings.add(executor);
  }

  /**
   * get is used by dagger to retrieve a {@link javax.inject.Provider}'s value.
   */
  @Override
  public OperationManager get() {
    // Builds a new manager on every call. The true flag passed to super marks the binding as a
    // singleton.
    return new OperationManager(executor.get());
  }
}
