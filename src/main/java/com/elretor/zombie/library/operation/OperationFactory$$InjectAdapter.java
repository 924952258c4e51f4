package com.elretor.zombie.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code OperationFactory}'s constructor and members.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton on
    // OperationFactory.
    super("com.elretor.zombie.library.operation.OperationFactory", "members/com.elretor.zombie.library.operation.OperationFactory", true, com.elretor.zombie.library.operation.OperationFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // OperationFactory is passed as the requiring class so that a missing ObjectGraph binding is
    // reported against it.
    _applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", com.elretor.zombie.library.operation.OperationFactory.class);
  }

  /**
   * Used internally retrieve bindings for all transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Goes in the members set because the graph is a field dependency, not a constructor argument.
    injectMembersBindings.add(_applicationGraph);
  }

  /**
   * get is used by dagger to retrieve a {@link javax.inject.Provider}'s value.
   */
  @Override
  public OperationFactory get() {
    // The field is filled in before the instance is returned, so callers never see a null graph.
    com.elretor.zombie.library.operation.OperationFactory result = new com.elretor.zombie.library.operation.OperationFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Used to set all instance fields that need injection.
   * 
   * Injectable dependencies that are final fields should be resolved
   * prior to this call being made.
   */
  @Override
  public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
