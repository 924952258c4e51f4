package com.elretor.zombie.library.settings;

import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.StorageUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation that
 * injects the {@code StorageSelectorFragment}'s members.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment>
    implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  /**
   * Bindings for the fragment's four injected fields, filled in by attach.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<com.elretor.zombie.utils.PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The third argument false marks this binding as not a singleton, so each get builds a new
    // fragment.
    super("com.elretor.zombie.library.settings.StorageSelectorFragment", "members/com.elretor.zombie.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names; the fragment class is passed as the requester for error
    // reporting.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elretor.zombie.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<com.elretor.zombie.utils.PreferencesService>) linker.requestBinding("com.elretor.zombie.utils.PreferencesService", StorageSelectorFragment.class);
  }

  /**
   * Used internally to get successfully attached bindings/providers associated with this instance.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersProvidersBindings) {
    // All four are field dependencies, so they go into the members-injection set and the first set
    // stays empty.
    injectMembersProvidersBindings.add(_executor);
    injectMembersProvidersBindings.add(_storageUtils);
    injectMembersProvidersBindings.add(_fileUtils);
    injectMembersProvidersBindings.add(_preferencesService);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<StorageSelectorFragment>}.
   */
  @Override
  public StorageSelectorFragment get() {
    // The fragment constructor already injects itself from the application graph, so these fields
    // are set twice.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<StorageSelectorFragment>}.
   */
  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // Field order matches attach; each get call returns whatever the linked binding provides.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
