/*
 * Dagger binding that gives the object graph a ViewFactory by calling its public no-argument
 * constructor.
 */
package com.elretor.zombie.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {
  public ViewFactory$$InjectAdapter() {
    // Registers provide and members keys; true marks the binding singleton, matching @Singleton on
    // ViewFactory.
    super("com.elretor.zombie.utils.factories.ViewFactory", "members/com.elretor.zombie.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public ViewFactory get() {
    return new ViewFactory();
  }
}
