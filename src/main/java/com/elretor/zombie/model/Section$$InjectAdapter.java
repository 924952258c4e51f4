/*
 * Supplies Dagger with a way to create and member-inject Section objects. attach resolves the
 * members binding of ContentImpl, and getDependencies reports it so the linker links it too. get
 * builds a Section with its no-argument constructor and then runs injectMembers on it.
 */
package com.elretor.zombie.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Section$$InjectAdapter extends Binding<Section> implements MembersInjector<Section>, Provider<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("com.elretor.zombie.model.Section", "members/com.elretor.zombie.model.Section", false, Section.class);
  }

  @Override public void attach(Linker linker) {
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.elretor.zombie.model.ContentImpl", Section.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
    dependentBindings.add(supertype);
  }

  @Override public Section get() {
    Section result = new Section();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Section object) {
    // Section adds no injected instance fields here, so member injection is handed entirely to the
    // ContentImpl binding.
    supertype.injectMembers(object);
  }
}
