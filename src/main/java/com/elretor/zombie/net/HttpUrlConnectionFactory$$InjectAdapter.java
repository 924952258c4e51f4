/*
 * Lets Dagger's object graph build HttpUrlConnectionFactory by calling its no-argument
 * constructor, since the class needs no injected dependencies.
 */
package com.elretor.zombie.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object's inject() method.
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {
  public HttpUrlConnectionFactory$$InjectAdapter() {
    super("com.elretor.zombie.net.HttpUrlConnectionFactory", "members/com.elretor.zombie.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  /**
   * Returns a new {@code HttpUrlConnectionFactory} instance.
   */
  @Override
  public HttpUrlConnectionFactory get() {
    HttpUrlConnectionFactory result = new HttpUrlConnectionFactory();
    return result;
  }
}
