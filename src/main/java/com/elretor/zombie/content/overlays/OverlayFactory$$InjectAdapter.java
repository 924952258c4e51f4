/*
 * Supplies OverlayFactory instances to a Dagger object graph and fills the thirteen injected
 * fields of existing instances. The linker first calls attach, which looks up one binding per
 * dependency by its fully qualified class name. getDependencies then reports those bindings so the
 * graph can resolve them. Only after that can get or injectMembers run, since both read the
 * binding fields that attach sets. get builds the factory with its no-argument constructor and
 * hands it to injectMembers, which copies each dependency's current value into the matching
 * package-private field.
 */
package com.elretor.zombie.content.overlays;

import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.content.RendererFactory;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.pdf.PdfManager;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.MediaUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  

  /**
   * Each Binding field stays null until attach runs, and get and injectMembers call through them,
   * so both depend on attach having happened first.
   */
  private Binding<RendererFactory> _rendererFactory;

  private Binding<BackgroundExecutor> _executor;

  private Binding<FolioViewModel> _folioViewModel;

  private Binding<SignalFactory> _signalFactory;

  private Binding<MediaPlaybackManager> _mediaManager;

  private Binding<FolioViewUtils> _folioViewUtils;

  private Binding<MediaUtils> _mediaUtils;

  private Binding<ActivityLifecycleService> _activityLifecycleService;

  private Binding<BitmapFactory> _bitmapFactory;

  private Binding<OverlayBindingActionService> _bindingService;

  private Binding<PdfManager> _pdfManager;

  private Binding<BitmapUtils> _bitmapUtils;

  private Binding<ThreadUtils> _threadUtils;

  public OverlayFactory$$InjectAdapter() {
    // The first key is used to provide an OverlayFactory and the second, prefixed with members/,
    // to inject an existing instance. The true flag marks the binding as a singleton, matching the
    // @Singleton on OverlayFactory, and the class is passed as the object that requires it.
    super("com.elretor.zombie.content.overlays.OverlayFactory", "members/com.elretor.zombie.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }
  

  /** Used internally to link bindings/providers together at run time according to their dependencies. */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // OverlayFactory.class is passed as the requester so a missing binding can be reported against
    // it. The order of these requests does not need to match the field order or the order used in
    // injectMembers.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elretor.zombie.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elretor.zombie.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elretor.zombie.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.elretor.zombie.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elretor.zombie.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elretor.zombie.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.elretor.zombie.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.elretor.zombie.utils.BitmapUtils", OverlayFactory.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elretor.zombie.content.MediaPlaybackManager", OverlayFactory.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.elretor.zombie.utils.MediaUtils", OverlayFactory.class);
  }

  /** Used internally to link bindings/providers together at run time according to their dependencies. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All thirteen go into the members-injection set and none into getBindings, because the
    // constructor used by get takes no arguments and every dependency arrives through field
    // injection.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_bindingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public OverlayFactory get() {
    // The object is created bare and only becomes usable once injectMembers has filled its fields;
    // the singleton flag given in the constructor decides whether the graph reuses the result.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayFactory object) {
    // Assigns straight into OverlayFactory's package-private fields, which is why this class must
    // stay in the same package. Each get returns whatever its own binding provides, so whether a
    // dependency is shared depends on that dependency's scope.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
