package com.elretor.zombie.logging;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.HttpUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation that
 * injects the {@code LoggingService}'s members.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService>
    implements MembersInjector<LoggingService>, Provider<LoggingService> {
  /**
   * One binding per injected field of LoggingService.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // True marks LoggingService as a singleton, matching its @Singleton annotation, so the graph
    // reuses one instance.
    super("com.elretor.zombie.logging.LoggingService", "members/com.elretor.zombie.logging.LoggingService", true, LoggingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the fully qualified type name, with LoggingService as the
    // requester.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.zombie.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  /**
   * Used internally to get successfully attached bindings/providers associated with this instance.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersProvidersBindings) {
    // All four are field dependencies of the service.
    injectMembersProvidersBindings.add(_settingsService);
    injectMembersProvidersBindings.add(_deviceUtils);
    injectMembersProvidersBindings.add(_httpUtils);
    injectMembersProvidersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<LoggingService>}.
   */
  @Override
  public LoggingService get() {
    // The constructor is empty, so every dependency comes from injectMembers.
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<LoggingService>}.
   */
  @Override
  public void injectMembers(LoggingService object) {
    // Until this runs the service's fields are null, and any logClientEvent call would fail.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
