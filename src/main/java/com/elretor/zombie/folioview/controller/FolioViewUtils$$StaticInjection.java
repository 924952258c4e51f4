/*
 * Fills the static DeviceUtils field of FolioViewUtils through Dagger static injection. attach
 * asks the linker for the DeviceUtils binding, and inject, which needs attach to have run first,
 * stores that binding's instance in the field.
 */
package com.elretor.zombie.folioview.controller;

import com.elretor.zombie.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which satisfies
 * Dagger's requirement for injecting static fields.
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection {
    private Binding<DeviceUtils> _deviceUtils;

    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
              "com.elretor.zombie.utils.DeviceUtils", FolioViewUtils.class);
    }

    @Override
    public void inject() {
        FolioViewUtils._deviceUtils = _deviceUtils.get();
    }
}
