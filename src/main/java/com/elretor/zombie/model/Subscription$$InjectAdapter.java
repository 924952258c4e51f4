/*
 * Supplies Dagger with a way to create and member-inject Subscription objects. attach resolves the
 * bindings for SignalFactory and LibraryModel, and getDependencies reports both to the linker. get
 * creates a Subscription with its no-argument constructor, and injectMembers assigns the two
 * instance fields from the bindings. Subscription.postConstruct uses _signalFactory, so this
 * injection must come before it.
 */
package com.elretor.zombie.model;

import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Subscription$$InjectAdapter extends Binding<Subscription> implements MembersInjector<Subscription>, Provider<Subscription> {
  private Binding<LibraryModel> _libraryModel;
  private Binding<SignalFactory> _signalFactory;

  public Subscription$$InjectAdapter() {
    super("com.elretor.zombie.model.Subscription", "members/com.elretor.zombie.model.Subscription", false, Subscription.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", Subscription.class);
  }

  @Override public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
    dependentBindings.add(_signalFactory);
    dependentBindings.add(_libraryModel);
  }

  @Override public Subscription get() {
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Subscription object) {
    // The fields have no access modifier in Subscription, and this class sits in the same package,
    // so it can assign them directly.
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }
}
