/*
 * Dagger binding that builds FolioPreviewProvider: attach asks the linker for the three
 * constructor bindings, getDependencies reports them to the graph, and get resolves each one and
 * passes them to the constructor. attach must run before get, because the binding fields stay
 * unset until then.
 */
package com.elretor.zombie.library.preview;

import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link FolioPreviewProvider}.
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The two keys name the provided type and its members-injection form; true marks the binding
    // as a singleton, matching the class's @Singleton, and the class argument is the one that
    // requires it.
    super("com.elretor.zombie.library.preview.FolioPreviewProvider", "members/com.elretor.zombie.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The second argument records FolioPreviewProvider as the requester of each binding.
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.elretor.zombie.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  /**
   * Used internally to retrieve dependencies for the binding
   * represented by this adapter.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  /**
   * Returns a fully-injected instance of this type.
   */
  @Override
  public FolioPreviewProvider get() {
    // Arguments are resolved in the constructor's order: dependency factory, signal factory,
    // executor.
    return new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
  }

}
