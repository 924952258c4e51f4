/*
 * Supplies the Dagger members injector for FolioViewController. First the linker resolves one
 * binding per injected field by its class-name key. Then the graph records those bindings as
 * members-injection dependencies. Finally, injectMembers copies a value from each binding into the
 * controller's package-private fields. The controller's constructor asks the application graph to
 * inject itself before creating any views, so all eleven fields are set before its view setup
 * runs. The binding fields stay null until attach has run.
 */
package com.elretor.zombie.folioview.controller;

import com.elretor.zombie.analytics.AnalyticsFolioController;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.content.MemoryManager;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.concurrent.ThreadUtils;
import com.elretor.zombie.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Extends Binding so the linker can manage it, and implements MembersInjector so the graph can
 * fill in an existing controller rather than construct one.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // The provide key is null and only a "members/"-prefixed key is given, so this binding can
    // only inject fields of an existing object. The false argument marks it as not a singleton.
    super(null, "members/com.elretor.zombie.folioview.controller.FolioViewController", false, FolioViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the field types exactly. The controller
    // class is passed as the requester of every binding. The casts are unchecked, so a key naming
    // the wrong type fails only when its value is assigned.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elretor.zombie.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elretor.zombie.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elretor.zombie.folioview.controller.FolioViewUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.elretor.zombie.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.elretor.zombie.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elretor.zombie.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elretor.zombie.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elretor.zombie.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elretor.zombie.content.MediaPlaybackManager", FolioViewController.class);
  }

  /**
   * Visits the classes that contribute dependencies to this binding. This
   * procedure is expected to call the visitor for each of this binding's
   * dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eleven dependencies go to the members-injection set and none to getBindings, because the
    // controller is built by its own constructor rather than by Dagger.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given instance,
   * recursively injecting all of its superclasses and interfaces.
   */
  @Override public void injectMembers(FolioViewController object) {
    // Calls get on every binding each time it runs; whether that returns a shared or fresh
    // instance depends on each binding. It throws NullPointerException if attach has not run.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}
