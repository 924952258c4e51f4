package com.elretor.zombie.entitlement;

import com.elretor.zombie.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for DirectEntitlementParser and its members.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  /**
   * This is the members binding of BaseXmlParser, used to inject the inherited fields.
   */
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The binding is a singleton, matching the @Singleton annotation on the class.
    super("com.elretor.zombie.entitlement.DirectEntitlementParser", "members/com.elretor.zombie.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  /**
   * Used internally to link bindings/provides together.
   */
  @Override
  public void attach(Linker linker) {
    // The final two arguments mean BaseXmlParser need not declare injections, and the binding is
    // requested as a library binding.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.elretor.zombie.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
  }

  /**
   * Used internally obtain dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This is listed as a members-injection dependency rather than a get dependency, because only
    // fields are injected.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this binding's supertype.
   */
  @Override
  public DirectEntitlementParser get() {
    // Construction comes first, then the inherited fields are injected before the instance is
    // returned.
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the supertype's members on {@code object}.
   */
  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
