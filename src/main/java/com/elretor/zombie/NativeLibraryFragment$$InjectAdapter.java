/*
 * Creates NativeLibraryFragment instances and fills their sixteen injected fields for the Dagger
 * object graph. The linker first calls attach, which looks up one binding per dependency by its
 * fully qualified type name. getDependencies then reports every one of those bindings as a
 * members-injection dependency. Afterwards, get constructs a fragment and hands it to
 * injectMembers, which copies each binding's current value into the matching fragment field.
 * attach must run before get or injectMembers, because every binding field stays null until then.
 */
package com.elretor.zombie;

import com.elretor.zombie.analytics.TrackerServiceUtils;
import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.library.PreviewCachingStrategyFactory;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.model.LibraryViewModel;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.purchasing.PurchasingServiceFactory;
import com.elretor.zombie.utils.AlertUtils;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.PreferencesService;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<NativeLibraryFragment>} which injects the {@code @Inject} annotated fields
 * of {@link NativeLibraryFragment} and provides new instances of it.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment>
    implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  /**
   * Each field holds the binding for one injected fragment field and is set only by attach; the
   * declaration order here differs from the order used in the methods below.
   */
  private Binding<PreferencesService> _preferencesService;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AlertUtils> _alertUtils;

  public NativeLibraryFragment$$InjectAdapter() {
    // Provide key is the class name, members key is the same name with a members/ prefix; false
    // marks the binding as not a singleton, so each get builds a new fragment.
    super("com.elretor.zombie.NativeLibraryFragment", "members/com.elretor.zombie.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Passing NativeLibraryFragment.class as the requester lets the linker name this class when a
    // dependency cannot be resolved; the cast is unchecked because requestBinding returns an
    // untyped Binding.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.elretor.zombie.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elretor.zombie.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.elretor.zombie.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.elretor.zombie.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elretor.zombie.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.zombie.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elretor.zombie.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.zombie.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.elretor.zombie.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.elretor.zombie.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Used internally to obtain dependencies for field injections.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because the fragment is built with its no-argument
    // constructor; all sixteen bindings are needed only for field injection.
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@code Provider<NativeLibraryFragment>}.
   */
  @Override
  public NativeLibraryFragment get() {
    // The fragment's own constructor already injects itself from the application graph, so
    // injectMembers then assigns the same fields a second time from these bindings.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, satisfying the contract
   * for {@code MembersInjector<NativeLibraryFragment>}.
   */
  @Override
  public void injectMembers(NativeLibraryFragment object) {
    // The fragment fields are package-private with no setters, which is why this adapter lives in
    // the same package; a binding left unattached makes its get call throw NullPointerException.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }

}
