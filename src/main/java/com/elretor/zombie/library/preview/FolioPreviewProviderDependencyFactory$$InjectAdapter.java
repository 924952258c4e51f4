/*
 * Dagger binding that builds FolioPreviewProviderDependencyFactory in two steps. attach requests
 * seven bindings from the linker, and getDependencies lists six of them as constructor inputs and
 * the ApplicationOpenHelper as a members-injection input. get builds the factory from the six
 * resolved values and then calls injectMembers to set its _helper field, so any object returned by
 * get already has its helper assigned. attach must run before get or injectMembers, because every
 * binding field stays unset until then.
 */
package com.elretor.zombie.library.preview;

import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.persistence.ApplicationOpenHelper;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link FolioPreviewProviderDependencyFactory}.
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  /**
   * Six of these bindings feed the constructor; helper is not a constructor argument and is used
   * only by injectMembers.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<StreamFactory> streamFactory;
  private Binding<DistributionService> distributionService;
  private Binding<ApplicationOpenHelper> helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton on the factory class.
    super("com.elretor.zombie.library.preview.FolioPreviewProviderDependencyFactory", "members/com.elretor.zombie.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elretor.zombie.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.elretor.zombie.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionService = (Binding<DistributionService>) linker.requestBinding("com.elretor.zombie.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    // Requested like the others, but used through field injection instead of the constructor.
    helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.elretor.zombie.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Used internally to retrieve dependencies for the binding
   * represented by this adapter.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(executor);
    getBindings.add(fileUtils);
    getBindings.add(bitmapFactory);
    getBindings.add(streamFactory);
    getBindings.add(distributionService);
    // Goes into the members-injection set rather than getBindings because _helper is assigned
    // after construction.
    injectMembersBindings.add(helper);
  }

  /**
   * Returns a fully-injected instance of this type.
   */
  @Override
  public FolioPreviewProviderDependencyFactory get() {
    // Arguments follow the constructor's parameter order; all six types differ, so swapping two of
    // them would not compile.
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
    // Must run before returning: createDiskCache reads _helper, and FolioPreviewProvider's
    // constructor calls createDiskCache, so without this step the disk cache would get an unset
    // helper.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code javax.inject.Inject} annotated fields in the given
   * instance.
   */
  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // Overwrites _helper on each call with whatever instance the helper binding yields.
    object._helper = helper.get();
  }

}
