package com.elretor.zombie.library;

import com.elretor.zombie.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binder for the {@link com.elretor.zombie.library.PreviewCachingStrategyFactory} class.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory>
  implements MembersInjector<PreviewCachingStrategyFactory>,
  Provider<PreviewCachingStrategyFactory> {
  /**
   * Linked in attach before get or injectMembers can use it.
   */
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    // Has both a provide key and members key, and a singleton flag of true, so the factory is
    // created once and shared.
    super("com.elretor.zombie.library.PreviewCachingStrategyFactory",
        "members/com.elretor.zombie.library.PreviewCachingStrategyFactory",
        true, PreviewCachingStrategyFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The key string must match the binding key of FolioPreviewProvider.
    _folioPreviewProvider =
        (Binding<FolioPreviewProvider>) linker.requestBinding("com.elretor.zombie.library.preview.FolioPreviewProvider",
            PreviewCachingStrategyFactory.class);
  }

  /**
   * Returns the binding's dependencies. The dependency bindings should
   * be retrieved in the attach method and stored locally for later
   * use. Do not retain a reference to the set. It may be reused by
   * the caller.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // A field dependency, so it goes in the members set.
    injectMembersBindings.add(_folioPreviewProvider);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public PreviewCachingStrategyFactory get() {
    // The no-argument constructor leaves the provider null until injectMembers sets it.
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given object, after
   * constructing it and setting any constructor-injected values. It
   * is invalid to pass an uninitialized instance to this method,
   * this method only supports member injection, and not constructor
   * injection.
   */
  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }
}
