/*
 * Dagger 1 binding that creates LibraryActivity and fills its injected fields, including the
 * members declared on its superclass PurchasingActivity. attach requests one binding per injected
 * field by fully qualified type name, plus a members binding for the superclass. getDependencies
 * reports all of these as members-injection dependencies. injectMembers assigns each field from
 * its binding and then hands the object to the superclass binding. get constructs the activity
 * with its no-argument constructor and injects it, so attach must run first.
 */
package com.elretor.zombie;

import com.elretor.zombie.auth.AuthProgressDialogFactory;
import com.elretor.zombie.auth.AuthenticationHandlerFactory;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.purchasing.PurchasingActivity;
import com.elretor.zombie.utils.AssetUtils;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<AssetUtils> _assetUtils;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  /**
   * Members-injection binding for PurchasingActivity, used only to fill the fields declared on the
   * superclass.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The arguments are the provide key, the "members/" key, false for not a singleton, and the
    // class that needs the binding.
    super("com.elretor.zombie.LibraryActivity", "members/com.elretor.zombie.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is only stored here and read later in injectMembers, so the order of these
    // requests does not change which values get assigned.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elretor.zombie.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.elretor.zombie.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.elretor.zombie.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.zombie.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.elretor.zombie.utils.AssetUtils", LibraryActivity.class);
    // The "members/" prefix asks for the superclass members injector rather than a provider,
    // because only the superclass's fields need filling and no PurchasingActivity is created.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.elretor.zombie.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    // The superclass binding is listed as well, so the linker resolves it together with the field
    // bindings.
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    // The LibraryActivity constructor already calls inject on the application graph, so the fields
    // are set there and then assigned again by the next line.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    // These direct assignments need package-visible fields, and each value is whatever the graph's
    // binding for that type returns.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass fields are filled after this class's own fields.
    supertype.injectMembers(object);
  }

}
