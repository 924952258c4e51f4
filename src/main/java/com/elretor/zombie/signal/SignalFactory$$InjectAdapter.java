/*
 * Lets Dagger create a SignalFactory; it has no injected fields or constructor arguments, so get
 * just calls the constructor and no dependencies are reported.
 */
package com.elretor.zombie.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SignalFactory>} implementation which satisfies
 * Dagger's required API.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("com.elretor.zombie.signal.SignalFactory", "members/com.elretor.zombie.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }

}
