/*
 * Provides the single FolioFactory for Dagger. attach links the ObjectGraph binding, get
 * constructs a factory and injects it, and injectMembers sets its applicationGraph field. attach
 * has to run first, because the binding field is null until then.
 */
package com.elretor.zombie.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Singleton com.elretor.zombie.model.FolioFactory}.
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // Both a provide key and a members key are given, so this binding can create and inject
    // instances, and true marks it singleton-scoped.
    super("com.elretor.zombie.model.FolioFactory", "members/com.elretor.zombie.model.FolioFactory", true, FolioFactory.class);
  }

  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  @Override public FolioFactory get() {
    // Constructs the factory and then fills in its graph before returning it.
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }

}
