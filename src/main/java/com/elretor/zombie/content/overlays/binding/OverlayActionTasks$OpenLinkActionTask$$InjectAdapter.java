/*
 * Supplies the dependency-injection members binding for OpenLinkActionTask. The linker first calls
 * attach, which requests one binding per injected field. getDependencies then reports those six
 * bindings, and injectMembers copies each binding's current value into the matching task field. No
 * provider is built, so a task is created with new and hands itself to the graph for injection.
 */
package com.elretor.zombie.content.overlays.binding;

import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayActionTasks.OpenLinkActionTask>} which implements Dagger member injections
 * for {@link OverlayActionTasks.OpenLinkActionTask OverlayActionTasks.OpenLinkActionTask}.
 *
 * It Provides ...no injectable constructor for it.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  /**
   * Each field holds the resolved binding, not the service itself, and is null until attach runs.
   */
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // No provide key is given, so this binding only injects members. Its key uses the class's
    // binary name, with $ for the nested class, and it is not marked singleton.
    super(null, "members/com.elretor.zombie.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", NOT_SINGLETON, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and the task class is given as the
    // requester.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.elretor.zombie.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.elretor.zombie.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elretor.zombie.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elretor.zombie.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six are member-injection dependencies and none go in getBindings, since no constructor
    // is injected.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Runs from the task's constructor through the application graph, before that constructor
    // reads _fileUtils and _folioViewModel, so attach must have linked every binding by then.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
  }
}
