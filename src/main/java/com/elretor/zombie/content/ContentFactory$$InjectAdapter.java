/*
 * Builds ContentFactory instances for the Dagger 1 object graph. attach asks the linker for one
 * binding per injected field, and getDependencies reports those seven bindings as
 * members-injection dependencies. get creates the object with the no-argument constructor and
 * passes it to injectMembers, which copies each binding's current value into the matching field.
 * attach must run before get or injectMembers, because the binding fields stay null until it does.
 */
package com.elretor.zombie.content;

import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.pdf.PdfManager;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code com.elretor.zombie.content.ContentFactory}.
 * Injectable without qualifiers.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  /**
   * Each field holds the linked binding for one injected field of ContentFactory, keyed by that
   * field's type; all stay null until attach runs.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The first key serves provisioning and the second serves members injection; true marks the
    // binding as a singleton, matching the @Singleton annotation on ContentFactory.
    super("com.elretor.zombie.content.ContentFactory", "members/com.elretor.zombie.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are plain fully qualified type names because none of the injected fields carries a
    // qualifier; ContentFactory.class is passed as the type that requires each binding.
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.elretor.zombie.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.elretor.zombie.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.elretor.zombie.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>)linker.requestBinding("com.elretor.zombie.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.elretor.zombie.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.elretor.zombie.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("com.elretor.zombie.utils.ActivityLifecycleService", ContentFactory.class);
  }

  /**
   * Used internally to get dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into injectMembersBindings and none into getBindings, since the values reach
    // ContentFactory through its fields rather than through constructor parameters.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    // The constructor leaves every dependency null, so the object is only usable once this call
    // has filled its fields.
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@code @Inject} annotated fields of the given instance.
   */
  @Override
  public void injectMembers(ContentFactory object) {
    // Each get() hands over whatever instance the linked binding provides, so singleton
    // dependencies are shared with other objects that inject the same type.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }

}
