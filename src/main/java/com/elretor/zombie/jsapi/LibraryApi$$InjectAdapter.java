/*
 * Builds and injects LibraryApi for the dependency graph. attach resolves a LibraryModel binding
 * and the FolioApiService members binding. get passes the model to the constructor, then
 * injectMembers lets the superclass binding fill the inherited fields. attach must run first, or
 * both bindings are still null.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements Provider<LibraryApi>, MembersInjector<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    // The provide key lets the graph construct LibraryApi, and the true flag marks the binding as
    // a singleton, matching the @Singleton annotation on the class.
    super("com.elretor.zombie.jsapi.LibraryApi", "members/com.elretor.zombie.jsapi.LibraryApi", true, com.elretor.zombie.jsapi.LibraryApi.class);
  }

  @Override
  public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", com.elretor.zombie.jsapi.LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.elretor.zombie.jsapi.FolioApiService", com.elretor.zombie.jsapi.LibraryApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    getBindings.add(libraryModel);
    // The model feeds the constructor, so it goes in getBindings, while the superclass binding
    // only injects fields.
    injectBindings.add(supertype);
  }

  @Override
  public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }

}
