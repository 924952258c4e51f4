package com.elretor.zombie.content;

import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.pdf.PdfManager;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A  binding representing RendererFactory's dependencies.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PdfManager> field__pdfManager;
  private Binding<FolioViewUtils> field__folioViewUtils;
  private Binding<BitmapFactory> field__bitmapFactory;
  private Binding<ThreadUtils> field__threadUtils;
  private Binding<FileUtils> field__fileUtils;

  /**
   * Creates a binding for com.elretor.zombie.content.RendererFactory.
   */
  public RendererFactory$$InjectAdapter() {
    // The two keys cover provisioning and members injection, and the boolean marks the binding as
    // a singleton, matching @Singleton.
    super("com.elretor.zombie.content.RendererFactory", "members/com.elretor.zombie.content.RendererFactory", true, RendererFactory.class);
  }

  /**
   * Requests the bindings for the constructor parameter and the injected fields.
   *
   * @param linker the linker that should be used to request the bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
      // Each key is the fully qualified type name and must match what the object graph provides.
      // RendererFactory.class is passed as the requiring type for error messages.
      executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", RendererFactory.class);
      field__pdfManager = (Binding<PdfManager>)linker.requestBinding("com.elretor.zombie.pdf.PdfManager", RendererFactory.class);
      field__folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.elretor.zombie.folioview.controller.FolioViewUtils", RendererFactory.class);
      field__bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.elretor.zombie.image.BitmapFactory", RendererFactory.class);
      field__threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", RendererFactory.class);
      field__fileUtils = (Binding<FileUtils>)linker.requestBinding("com.elretor.zombie.utils.FileUtils", RendererFactory.class);
  }

  /**
   * Adds the dependencies of com.elretor.zombie.content.RendererFactory to the given set.
   *
   * @param getBindings the set of dependencies to be returned by {@code Binding.get()}.
   * @param injectMembersBindings the set of dependencies to be returned by {@code Binding.injectMembers()}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is needed to construct the factory. The remaining bindings are only needed to
    // fill the fields afterwards.
    getBindings.add(executorBinding);
    injectMembersBindings.add(field__pdfManager);
    injectMembersBindings.add(field__folioViewUtils);
    injectMembersBindings.add(field__bitmapFactory);
    injectMembersBindings.add(field__threadUtils);
    injectMembersBindings.add(field__fileUtils);
  }

  /**
   * Returns a fully-injected instance of com.elretor.zombie.content.RendererFactory. Constructor
   * arguments are injected and all of the injectable fields are populated with their
   * corresponding dependencies.
   */
  @Override
  public RendererFactory get() {
    // Fields are injected after construction, so the constructor must not use _pdfManager or the
    // other injected fields.
    RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any injectable fields in {@code object}.
   * @param object any compatible instance requiring injection.
   */
  @Override
  public void injectMembers(RendererFactory object) {
    object._pdfManager = field__pdfManager.get();
    object._folioViewUtils = field__folioViewUtils.get();
    object._bitmapFactory = field__bitmapFactory.get();
    object._threadUtils = field__threadUtils.get();
    object._fileUtils = field__fileUtils.get();
  }

}
