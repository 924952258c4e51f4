/*
 * Dagger binding that gives the object graph a StreamFactory by calling its public no-argument
 * constructor.
 */
package com.elretor.zombie.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    // Registers provide and members keys; true marks the binding singleton, matching @Singleton on
    // StreamFactory.
    super("com.elretor.zombie.utils.factories.StreamFactory", "members/com.elretor.zombie.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    return new StreamFactory();
  }
}
