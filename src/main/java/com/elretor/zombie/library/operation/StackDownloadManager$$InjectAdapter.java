/*
 * Supplies StackDownloadManager instances to a Dagger object graph. attach resolves one binding
 * per dependency by its type-name key, and getDependencies reports them to the graph. get
 * constructs the manager from the Context binding and then fills the other six fields through
 * injectMembers. attach has to run before get or injectMembers, because every binding field stays
 * null until it does.
 */
package com.elretor.zombie.library.operation;

import android.content.Context;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.library.FolioOpenController;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.utils.NotificationHelper;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter for {@link StackDownloadManager}.
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager>
  implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager> {
  /**
   * These are resolved in attach and read in injectMembers, each one setting the manager field of
   * the same role.
   */
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<Context> contextBinding;

  public StackDownloadManager$$InjectAdapter() {
    // The first key is used when the manager itself is requested and the second when only its
    // members are injected. The false argument marks the binding as not a singleton. The class
    // argument names StackDownloadManager as the type these keys belong to.
    super("com.elretor.zombie.library.operation.StackDownloadManager", "members/com.elretor.zombie.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is a fully qualified type name, so a binding must exist under exactly that string.
    // StackDownloadManager.class is passed as the requester.
    contextBinding = (Binding<Context>)linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>)linker.requestBinding("com.elretor.zombie.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>)linker.requestBinding("com.elretor.zombie.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>)linker.requestBinding("com.elretor.zombie.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>)linker.requestBinding("com.elretor.zombie.image.BitmapFactory", StackDownloadManager.class);
    settingsServiceBinding = (Binding<SettingsService>)linker.requestBinding("com.elretor.zombie.configuration.SettingsService", StackDownloadManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is listed as a get dependency because the constructor needs it. The other six are
    // only needed for field injection.
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  @Override public StackDownloadManager get() {
    // The constructor receives the Context, and injectMembers then assigns the six fields on the
    // new instance.
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(StackDownloadManager object) {
    // These are plain field writes with no required order. The fields must stay non-private so
    // this class, in the same package, can assign them.
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
