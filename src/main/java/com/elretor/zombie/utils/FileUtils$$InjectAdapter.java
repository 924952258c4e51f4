/*
 * Dagger binding that creates FileUtils through its no-argument constructor. There are no injected
 * fields, so no attach step is needed.
 */
package com.elretor.zombie.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("com.elretor.zombie.utils.FileUtils", "members/com.elretor.zombie.utils.FileUtils", true, FileUtils.class);
  }

  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }
}
