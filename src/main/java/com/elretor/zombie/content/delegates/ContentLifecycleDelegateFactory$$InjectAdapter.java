package com.elretor.zombie.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object that can be fulfilled by calling an {@code @Inject}-annotated
 * constructor.
 */
public  final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
    implements Provider<ContentLifecycleDelegateFactory> {

  /**
   * Creates a new binding to the constructor.
   */
  public ContentLifecycleDelegateFactory$$InjectAdapter() {
      // The final true marks the binding as a singleton, matching the @Singleton annotation on the
      // factory.
      super("com.elretor.zombie.content.delegates.ContentLifecycleDelegateFactory", "members/com.elretor.zombie.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ContentLifecycleDelegateFactory get() {
      // Invoked by the injection graph; the singleton scope means it runs once per graph.
      return new ContentLifecycleDelegateFactory();
  }
}
