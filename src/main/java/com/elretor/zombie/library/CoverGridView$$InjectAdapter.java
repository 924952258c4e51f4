/*
 * Fills CoverGridView's four injected fields through Dagger's binding model. attach resolves one
 * binding each for DeviceUtils, SettingsService, LibraryModel and AssetUtils, and getDependencies
 * reports all four as members-injection dependencies. injectMembers then assigns each binding's
 * instance to the view's package-private field. Because the provide key is null, this binding
 * never constructs the view; the view is created elsewhere and asks the application graph to
 * inject it from its own constructor.
 */
package com.elretor.zombie.library;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.utils.AssetUtils;
import com.elretor.zombie.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView>
{
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<AssetUtils> _assetUtils;

    public CoverGridView$$InjectAdapter()
    {
        // A null provide key and a "members/" key mean this binding performs field injection only;
        // false means it is not a singleton.
        super(null, "members/com.elretor.zombie.library.CoverGridView", false, CoverGridView.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", CoverGridView.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", CoverGridView.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", CoverGridView.class);
        _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.elretor.zombie.utils.AssetUtils", CoverGridView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_assetUtils);
    }

    @Override
    public void injectMembers(CoverGridView object)
    {
        // attach must have run before this, otherwise these bindings are still null.
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._libraryModel = _libraryModel.get();
        object._assetUtils = _assetUtils.get();
    }
}
