/*
 * Builds StorageUtils instances for Dagger's object graph. attach resolves seven bindings by key.
 * getDependencies reports four of them as constructor arguments and three as field injections. get
 * constructs the object from the first four and then fills the other three through injectMembers.
 * attach must run before get or injectMembers, because until then every binding field is null.
 */
package com.elretor.zombie.utils;

import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that constructs com.elretor.zombie.utils.StorageUtils and injects its members.
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils>
                               implements MembersInjector<StorageUtils>, Provider<StorageUtils> {

  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;
  private Binding<StorageLocationFactory> storageLocationFactoryBinding;

  public StorageUtils$$InjectAdapter() {
    // The arguments are the provide key, the members key, a true singleton flag matching the
    // class's @Singleton annotation, and the class that requires this binding.
    super("com.elretor.zombie.utils.StorageUtils", "members/com.elretor.zombie.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and StorageUtils.class identifies who asked for
    // the binding.
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elretor.zombie.utils.SharedPreferencesFactory", StorageUtils.class);
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", StorageUtils.class);
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", StorageUtils.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elretor.zombie.utils.ActivityLifecycleService", StorageUtils.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", StorageUtils.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", StorageUtils.class);
    storageLocationFactoryBinding = (Binding<StorageLocationFactory>) linker.requestBinding("com.elretor.zombie.utils.StorageLocationFactory", StorageUtils.class);
  }

  /**
   * Used internally to retrieve  dependencies of 
   * a given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The first set holds what the constructor needs and the second holds what field injection
    // needs, so the graph can check both before any instance is built.
    getBindings.add(sharedPreferencesFactoryBinding);
    getBindings.add(backgroundExecutorBinding);
    getBindings.add(signalFactoryBinding);
    getBindings.add(activityLifecycleServiceBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
    injectMembersBindings.add(storageLocationFactoryBinding);
  }

  /**
   * Calls for Members-injection and ConstructorInject if necessary.
   */
  @Override
  public StorageUtils get() {
    // The arguments must stay in the constructor's parameter order, which differs from the order
    // of the fields.
    StorageUtils result = new StorageUtils(sharedPreferencesFactoryBinding.get(), backgroundExecutorBinding.get(), signalFactoryBinding.get(), activityLifecycleServiceBinding.get());
    // Fields are set only after the constructor returns, so the constructor body cannot use
    // _deviceUtils, _fileUtils or _storageLocationFactory.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any members of {@code object} that are annotated with @javax.inject.Inject.
   */
  @Override
  public void injectMembers(StorageUtils object) {
    // These assignments rely on the target fields being package-private in the same package.
    object._deviceUtils = deviceUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
    object._storageLocationFactory = storageLocationFactoryBinding.get();
  }

}
