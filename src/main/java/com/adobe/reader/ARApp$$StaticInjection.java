/*
 * Fills ARApp's two static injected fields by Dagger static injection: attach must run first,
 * resolving each Binding from the Linker by its type key, and inject then copies each binding's
 * instance into ARApp.
 */
package com.adobe.reader;

import com.elretor.zombie.image.BitmapPool;
import com.elretor.zombie.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.elretor.zombie.image.BitmapPool", ARApp.class);
  }

  @Override public void inject() {
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}
