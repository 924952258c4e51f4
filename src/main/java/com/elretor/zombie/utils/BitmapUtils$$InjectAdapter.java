/*
 * Dagger binding that supplies BitmapUtils by plain construction; BitmapUtils has no injected
 * fields, so get() needs no attach step or member injection.
 */
package com.elretor.zombie.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {
  public BitmapUtils$$InjectAdapter() {
    super("com.elretor.zombie.utils.BitmapUtils", "members/com.elretor.zombie.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    BitmapUtils result = new BitmapUtils();
    return result;
  }
}
