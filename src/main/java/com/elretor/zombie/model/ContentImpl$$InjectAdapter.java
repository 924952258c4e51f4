/*
 * Fills the five injected collaborators of a ContentImpl through Dagger's binding mechanism.
 * attach looks up one binding per dependency from the Linker, getDependencies reports those
 * bindings as members-injection dependencies, and injectMembers copies each bound instance into
 * the matching field of an existing object. The binding fields stay null until attach has run, so
 * linking must finish before any injectMembers call.
 */
package com.elretor.zombie.model;

import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.StorageUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for com.elretor.zombie.model.ContentImpl members. This is
 * used to inject members into super classes that are not themselves injected.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
  /**
   * One binding per injected ContentImpl field, filled by attach and read by injectMembers.
   */
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<StorageUtils> _storageUtils;

  public ContentImpl$$InjectAdapter() {
    // The null provide key means this binding only injects members and never creates instances,
    // which fits ContentImpl being abstract. The false argument means it is not singleton-scoped.
    super(null, "members/com.elretor.zombie.model.ContentImpl", false, ContentImpl.class);
  }

  @Override public void attach(Linker linker) {
    // Each key is a fully qualified type name, and ContentImpl.class is passed as the class that
    // requires it.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.zombie.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", ContentImpl.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", ContentImpl.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elretor.zombie.utils.StorageUtils", ContentImpl.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set and none into getBindings, because no constructor
    // arguments are supplied.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_storageUtils);
  }

  @Override public void injectMembers(ContentImpl object) {
    // These direct assignments compile because ContentImpl declares the fields package-private in
    // this same package.
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._fileUtils = _fileUtils.get();
    object._storageUtils = _storageUtils.get();
  }

}
