/*
 * Builds and injects AnalyticsApi instances for the Dagger object graph. attach resolves the
 * TrackerService binding and the superclass members binding, and get constructs the object with
 * the resolved tracker before filling inherited fields. attach must run before get or
 * injectMembers, because both binding fields stay null until then.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The true flag registers the binding as a singleton, which matches the @Singleton on
    // AnalyticsApi.
    super("com.elretor.zombie.jsapi.AnalyticsApi", "members/com.elretor.zombie.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  @Override
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.elretor.zombie.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elretor.zombie.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
