/*
 * Dagger binding that builds EntitlementXmlParser. attach looks up the LoggingService binding and
 * the members binding for BaseXmlParser, and getDependencies reports both to the graph. get
 * constructs the parser with the resolved LoggingService and then injects the BaseXmlParser
 * members. attach must run before get or injectMembers, because both fields stay null until then.
 */
package com.elretor.zombie.entitlement;

import com.elretor.zombie.logging.LoggingService;
import com.elretor.zombie.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A <code>{@link java.lang.reflect.Constructor}</code>-based binding to {@link com.elretor.zombie.entitlement.EntitlementXmlParser}.
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser>
    implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
  private Binding<LoggingService> loggingService;
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    // Registers under both the provide key and the members key; true marks the binding as
    // singleton, matching the class's @Singleton.
    super("com.elretor.zombie.entitlement.EntitlementXmlParser",
        "members/com.elretor.zombie.entitlement.EntitlementXmlParser", true,
            EntitlementXmlParser.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    loggingService = (Binding<LoggingService>) linker.requestBinding(
        "com.elretor.zombie.logging.LoggingService", EntitlementXmlParser.class);
    supertype = (Binding<BaseXmlParser>) linker.requestBinding(
        "members/com.elretor.zombie.utils.BaseXmlParser", EntitlementXmlParser.class,
          false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public EntitlementXmlParser get() {
    // Construction comes before member injection, so inherited injected fields are set before the
    // instance is returned.
    EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementXmlParser object) {
    supertype.injectMembers(object);
  }

}
