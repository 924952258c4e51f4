/*
 * Dagger 1 binding that creates HtmlLibraryFragment and fills its injected fields. The linker
 * calls attach, which requests one binding per injected field, keyed by the field type's fully
 * qualified name. getDependencies then reports those bindings as members-injection dependencies.
 * injectMembers copies each binding's value into the matching package-visible field, and get
 * builds a fragment with the no-argument constructor and injects it. attach must therefore run
 * before get or injectMembers, or the binding fields are still null.
 */
package com.elretor.zombie;

import com.elretor.zombie.analytics.TrackerServiceUtils;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The arguments are the provide key, the members key with its "members/" prefix, false for not
    // a singleton, and the class that needs the binding.
    super("com.elretor.zombie.HtmlLibraryFragment", "members/com.elretor.zombie.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.zombie.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.elretor.zombie.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are listed, because the fragment's constructor takes no
    // injected arguments, so getBindings is left untouched.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    // These direct assignments need the target fields to be non-private.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
