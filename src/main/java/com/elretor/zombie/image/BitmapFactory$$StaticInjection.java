package com.elretor.zombie.image;

import com.elretor.zombie.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code dagger.internal.StaticInjection} implementation which injects the static
 * members of BitmapFactory marked {@literal @Inject}.
 */
public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override public void inject() {
    // Sets a static field, so the value is shared by every BitmapFactory instance and is only
    // present once this has run.
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
