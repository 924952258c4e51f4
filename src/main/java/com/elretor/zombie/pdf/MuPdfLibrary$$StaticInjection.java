package com.elretor.zombie.pdf;

import com.elretor.zombie.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding representing either an object's inject members method or static injections.
 */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  /**
   * The binding is looked up in attach and read in inject, so attach must run first.
   */
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.elretor.zombie.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override public void inject() {
    // Sets the static pool shared by every MuPdfLibrary instance.
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
