/*
 * Builds BitmapFactory instances and fills their six dependency fields through Dagger's runtime
 * Binding API. The linker calls attach first, which looks up each dependency by its fully
 * qualified class name and stores the returned Binding. getDependencies then reports all six
 * bindings as members-injection dependencies, so they are linked before use. get and injectMembers
 * read those stored bindings, so they need attach to have run.
 */
package com.elretor.zombie.image;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.content.MemoryManager;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<BitmapFactory>} implementation which constructs
 * BitmapFactory and injects its fields.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory>
    implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  /**
   * Null until attach runs; each holds the binding that supplies the matching BitmapFactory field.
   */
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching the @Singleton annotation on
    // BitmapFactory.
    super("com.elretor.zombie.image.BitmapFactory", "members/com.elretor.zombie.image.BitmapFactory", true,
            BitmapFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.elretor.zombie.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.elretor.zombie.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("com.elretor.zombie.folioview.model.FolioViewModel", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elretor.zombie.content.MemoryManager", BitmapFactory.class);
  }

  /**
   * Only the members-injection set is filled, because the no-argument constructor takes no
   * dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Builds with the no-argument constructor, then copies in the dependency fields.
   */
  @Override public BitmapFactory get() {
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns each binding's value straight into the package-private fields; a binding still null
   * because attach never ran throws here.
   */
  @Override public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._memoryManager = _memoryManager.get();
  }
}
