/*
 * Dagger binding that creates FolioDescriptorUtils and injects its LibraryModel field. attach must
 * run before get or injectMembers, because the field's binding is null until the linker resolves
 * it. getDependencies lists that binding for graph validation.
 */
package com.elretor.zombie.utils;

import com.elretor.zombie.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements Provider<FolioDescriptorUtils>, MembersInjector<FolioDescriptorUtils> {
  /**
   * FolioDescriptorUtils.isViewable dereferences the injected LibraryModel, so instances must come
   * from get or injectMembers rather than plain construction.
   */
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    super("com.elretor.zombie.utils.FolioDescriptorUtils", "members/com.elretor.zombie.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public FolioDescriptorUtils get() {
    // The constructor is empty, and the field is set only by the next call.
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }
}
