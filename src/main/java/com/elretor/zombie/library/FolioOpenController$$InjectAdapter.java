package com.elretor.zombie.library;

import com.elretor.zombie.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binder for the {@link com.elretor.zombie.library.FolioOpenController} class.
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController>
  implements MembersInjector<FolioOpenController>, Provider<FolioOpenController> {
  /**
   * Linked in attach; get and injectMembers need attach to have run first.
   */
  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    // Unlike the view adapters, this one has a provide key and a singleton flag of true, so it can
    // construct the controller and a single instance is shared.
    super("com.elretor.zombie.library.FolioOpenController", "members/com.elretor.zombie.library.FolioOpenController",
        true, FolioOpenController.class
        );
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The key string must match the binding key of SettingsService.
    _settingsService =
        (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService",
            FolioOpenController.class);
  }

  /**
   * Returns the binding's dependencies. The dependency bindings should
   * be retrieved in the attach method and stored locally for later
   * use. Do not retain a reference to the set. It may be reused by
   * the caller.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The field dependency goes in the members set because it is injected into a field, not a
    // constructor.
    injectMembersBindings.add(_settingsService);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public FolioOpenController get() {
    // The @Inject constructor takes no arguments, so the new instance gets its settings service
    // only through injectMembers.
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given object, after
   * constructing it and setting any constructor-injected values. It
   * is invalid to pass an uninitialized instance to this method,
   * this method only supports member injection, and not constructor
   * injection.
   */
  @Override
  public void injectMembers(FolioOpenController object) {
    // Overwrites the field with the linked binding's instance.
    object._settingsService = _settingsService.get();
  }
}
