/*
 * Dagger binding for MemoryManager. attach must run before get, because it gets the SignalFactory,
 * DeviceUtils and ThreadUtils bindings from the Linker. get passes the SignalFactory to the
 * constructor and then assigns the two utility fields through injectMembers.
 */
package com.elretor.zombie.content;

import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link MemoryManager} and injects its annotated fields.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;

  public MemoryManager$$InjectAdapter() {
    // The final true marks the binding as a singleton. The "members/" key identifies the
    // field-injection binding for the same class.
    super("com.elretor.zombie.content.MemoryManager", "members/com.elretor.zombie.content.MemoryManager", true, MemoryManager.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // SignalFactory goes into the get set because the constructor needs it. The two utilities go
    // into the members set because they are assigned after construction.
    getBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public MemoryManager get() {
    // The constructor runs first and the fields are assigned afterwards, so a value the
    // constructor sets in those fields is replaced by the linked bindings.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
