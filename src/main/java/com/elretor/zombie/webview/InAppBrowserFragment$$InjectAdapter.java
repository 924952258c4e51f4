/*
 * Dagger binding that both builds InAppBrowserFragment and fills its three injected fields. The
 * linker first calls attach to resolve each field's binding by key, then getDependencies reports
 * them as members-injection dependencies. After that, get or injectMembers copies each binding's
 * current value into the fragment's package-visible fields.
 */
package com.elretor.zombie.webview;

import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;
  private Binding<WebViewUtils> _webViewUtils;

  public InAppBrowserFragment$$InjectAdapter() {
    // The fragment is registered under both its provide key and its members key, and the false
    // flag means get builds a new fragment on every call.
    super("com.elretor.zombie.webview.InAppBrowserFragment", "members/com.elretor.zombie.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully-qualified class name and names the fragment
    // class as the one requiring it.
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.elretor.zombie.web.WebViewUtils", InAppBrowserFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elretor.zombie.utils.ExternalIntentHandler", InAppBrowserFragment.class);
    _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("com.elretor.zombie.webview.WebViewClientFactory", InAppBrowserFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
  }

  @Override
  public InAppBrowserFragment get() {
    InAppBrowserFragment result = new InAppBrowserFragment();
    // Fields are filled before the instance is returned.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserFragment object) {
    // attach must have run first, because until then these bindings are null and get() throws
    // NullPointerException.
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }
}
