/*
 * Builds and injects ReadingApi for the dependency graph. get constructs it from the resolved
 * FolioViewModel, then hands field injection to the FolioApiService members binding. The view
 * model is listed under getBindings because it feeds the constructor, while the superclass binding
 * is an injection dependency.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements Provider<ReadingApi>, MembersInjector<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    // The true flag makes this a singleton binding, matching @Singleton on ReadingApi, so all
    // mediators share one instance and its activation state.
    super("com.elretor.zombie.jsapi.ReadingApi", "members/com.elretor.zombie.jsapi.ReadingApi", true, com.elretor.zombie.jsapi.ReadingApi.class);
  }

  @Override
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elretor.zombie.folioview.model.FolioViewModel", com.elretor.zombie.jsapi.ReadingApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.elretor.zombie.jsapi.FolioApiService", com.elretor.zombie.jsapi.ReadingApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    getBindings.add(folioViewModel);
    injectBindings.add(supertype);
  }

  @Override
  public ReadingApi get() {
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }

}
