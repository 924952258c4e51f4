package com.elretor.zombie.library;

import com.elretor.zombie.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binder for the {@link com.elretor.zombie.library.EntitlementBannerView} class.
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView>
  implements MembersInjector<EntitlementBannerView> {
  /**
   * Binding for the view's one injected field; it is null until attach runs.
   */
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    // A null provide key means this adapter only injects members and cannot construct the view,
    // which is built by layout inflation.
    super(null, "members/com.elretor.zombie.library.EntitlementBannerView", false,
        EntitlementBannerView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The key string must match the binding key of WebViewUtils or linking fails.
    _webViewUtils =
        (Binding<WebViewUtils>) linker.requestBinding("com.elretor.zombie.web.WebViewUtils",
            EntitlementBannerView.class);
  }

  /**
   * Returns the binding's dependencies. The dependency bindings should
   * be retrieved in the attach method and stored locally for later
   * use. Do not retain a reference to the set. It may be reused by
   * the caller.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency because the view receives it through a field.
    injectMembersBindings.add(_webViewUtils);
  }

  /**
   * Injects any member fields on the given object, after
   * constructing it and setting any constructor-injected values. It
   * is invalid to pass an uninitialized instance to this method,
   * this method only supports member injection, and not constructor
   * injection.
   */
  @Override
  public void injectMembers(EntitlementBannerView object) {
    // Only valid after attach has linked the binding.
    object._webViewUtils = _webViewUtils.get();
  }
}
