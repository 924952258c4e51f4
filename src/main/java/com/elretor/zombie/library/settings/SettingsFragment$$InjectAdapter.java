/*
 * Dagger binding that builds SettingsFragment and fills its three injected fields. The linker
 * calls attach to look up a binding for each dependency by class-name key, and getDependencies
 * reports those bindings so the graph can check them. get creates a fragment and passes it to
 * injectMembers, which copies each binding's current value into the matching field; attach must
 * run first, or the binding fields are still null.
 */
package com.elretor.zombie.library.settings;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements Provider<SettingsFragment>, MembersInjector<SettingsFragment> {
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public SettingsFragment$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get builds a new fragment.
    super("com.elretor.zombie.library.settings.SettingsFragment", "members/com.elretor.zombie.library.settings.SettingsFragment", false, SettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", SettingsFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elretor.zombie.utils.StorageUtils", SettingsFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", SettingsFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set because the fragment is created with its
    // no-argument constructor and receives its dependencies only through fields.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsFragment object) {
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
