/*
 * Dagger binding that builds ExternalIntentHandler and fills its TrackerService field. The linker
 * must call attach before get or injectMembers, because the field's binding stays null until then.
 * getDependencies reports that binding as a member-injection dependency so the graph can be
 * checked.
 */
package com.elretor.zombie.utils;

import com.elretor.zombie.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler> {
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    // Passing true marks this binding as a singleton.
    super("com.elretor.zombie.utils.ExternalIntentHandler", "members/com.elretor.zombie.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.elretor.zombie.analytics.TrackerService", ExternalIntentHandler.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    // Fields are filled straight after construction, so get hands back a handler whose tracker is
    // already set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }
}
