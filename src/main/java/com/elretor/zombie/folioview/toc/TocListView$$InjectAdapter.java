/*
 * Dagger members injector for TocListView. attach requests three bindings from the linker: the
 * folio view model, the navigation controller and the folio view utilities. getDependencies
 * registers all three as members-injection dependencies, and injectMembers assigns each resolved
 * instance to the matching field of the view. All three fields are filled in one call, and attach
 * must run first so the bindings exist.
 */
package com.elretor.zombie.folioview.toc;

import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  /**
   * Each field holds a binding, not the object itself; the object is obtained later through get.
   */
  private Binding<FolioViewUtils> _folioViewUtils;

  public TocListView$$InjectAdapter() {
    super(null, "members/com.elretor.zombie.folioview.toc.TocListView", false, com.elretor.zombie.folioview.toc.TocListView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request passes TocListView.class as the requester, so a missing binding can be reported
    // against this view.
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elretor.zombie.folioview.model.FolioViewModel", com.elretor.zombie.folioview.toc.TocListView.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.elretor.zombie.folioview.controller.NavigationController", com.elretor.zombie.folioview.toc.TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elretor.zombie.folioview.controller.FolioViewUtils", com.elretor.zombie.folioview.toc.TocListView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(TocListView object) {
    // The view model is needed first by TocListView, whose constructor reads it right after
    // injection.
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
