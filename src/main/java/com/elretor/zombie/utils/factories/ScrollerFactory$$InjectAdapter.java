/*
 * Dagger binding that gives the object graph a ScrollerFactory by calling its public no-argument
 * constructor.
 */
package com.elretor.zombie.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    // Registers provide and members keys; true marks the binding singleton, matching @Singleton on
    // ScrollerFactory.
    super("com.elretor.zombie.utils.factories.ScrollerFactory", "members/com.elretor.zombie.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    return new ScrollerFactory();
  }
}
