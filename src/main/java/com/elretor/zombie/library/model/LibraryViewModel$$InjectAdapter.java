/*
 * Tells the Dagger linker how to build and fill a LibraryViewModel. attach looks up one binding
 * per dependency, and getDependencies reports them split into constructor needs and field needs.
 * get builds the object from the two constructor bindings and then calls injectMembers to assign
 * the five package-visible fields. attach must run before get or injectMembers, because until then
 * every binding field is null. The LibraryModel key is requested twice, once for the constructor
 * argument and once for the _libraryModel field, so the two uses are linked independently.
 */
package com.elretor.zombie.library.model;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.library.operation.OperationManager;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.RenditionUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.elretor.zombie.library.model.LibraryViewModel}.
 *
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {
  /**
   * Feeds the first constructor argument. It is kept apart from the field bindings so
   * getDependencies can list it under getBindings.
   */
  private Binding<SignalFactory> signalFactoryBinding;
  /**
   * Supplies the constructor's LibraryModel argument. It is a separate binding from
   * libraryModelBinding, although both use the same key.
   */
  private Binding<LibraryModel> constructorLibraryModelBinding;
  private Binding<LibraryModel> libraryModelBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<RenditionUtils> renditionUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<OperationManager> operationManagerBinding;

  public LibraryViewModel$$InjectAdapter() {
    super("com.elretor.zombie.library.model.LibraryViewModel", "members/com.elretor.zombie.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the fully qualified type name and names LibraryViewModel as the
    // class that needs it, so an unresolved key is reported against that class.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", LibraryViewModel.class);
    constructorLibraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", LibraryViewModel.class);
    libraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", LibraryViewModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    renditionUtilsBinding = (Binding<RenditionUtils>) linker.requestBinding("com.elretor.zombie.utils.RenditionUtils", LibraryViewModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", LibraryViewModel.class);
    operationManagerBinding = (Binding<OperationManager>) linker.requestBinding("com.elretor.zombie.library.operation.OperationManager", LibraryViewModel.class);
  }

  /**
   * Used internally gather all dependencies of the given class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings and field dependencies into
    // injectMembersBindings; the linker resolves the graph from this split.
    getBindings.add(signalFactoryBinding);
    getBindings.add(constructorLibraryModelBinding);
    injectMembersBindings.add(libraryModelBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(renditionUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(operationManagerBinding);
  }

  /**
   * Returns a fully-constructed instance of {@code com.elretor.zombie.library.model.LibraryViewModel}.
   */
  @Override
  public LibraryViewModel get() {
    // Constructor arguments are resolved first. The constructor itself calls the application
    // graph's inject on the new object, and injectMembers below then assigns the five fields
    // again.
    LibraryViewModel result = new LibraryViewModel(signalFactoryBinding.get(), constructorLibraryModelBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * optionally including fields from super class(es) and optionally invoking
   * {@code @Inject} annotated methods in the given instance.
   */
  @Override
  public void injectMembers(LibraryViewModel object) {
    // Fields are assigned directly, so they must stay non-private and in this package. Each get()
    // asks the linked binding for its instance.
    object._libraryModel = libraryModelBinding.get();
    object._executor = executorBinding.get();
    object._renditionUtils = renditionUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._operationManager = operationManagerBinding.get();
  }
}
