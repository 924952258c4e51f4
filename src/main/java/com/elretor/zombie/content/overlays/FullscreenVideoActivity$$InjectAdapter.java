package com.elretor.zombie.content.overlays;

import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} to provide the ctor and field-injection of the
 * {@link FullscreenVideoActivity} class.
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
    implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<DeviceUtils> _deviceUtils;
  /**
   * Binding for DpsActivity's own injected members, applied after this class's fields.
   */
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The "members/" key names members injection. NOT_SINGLETON means each get() builds a new
    // instance.
    super("com.elretor.zombie.content.overlays.FullscreenVideoActivity", "members/com.elretor.zombie.content.overlays.FullscreenVideoActivity", NOT_SINGLETON, FullscreenVideoActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.elretor.zombie.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", FullscreenVideoActivity.class);
    // Requested by its members key, so only DpsActivity's fields are injected, not a new instance.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.elretor.zombie.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  /**
   * Used internally obtain dependencies for an injectable.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of {@code com.elretor.zombie.content.overlays.FullscreenVideoActivity}.
   * Injections of the object's class, superclasses and interfaces are always
   * applied.
   */
  @Override
  public FullscreenVideoActivity get() {
    // The constructor already injects itself through the application graph. injectMembers then
    // assigns the same fields again from these bindings.
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} members or fields of {@code com.elretor.zombie.content.overlays.FullscreenVideoActivity}.
   */
  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._deviceUtils = _deviceUtils.get();
    // Superclass fields are filled after this class's own.
    supertype.injectMembers(object);
  }
}
