/*
 * Dagger provider for WebViewClientFactory: get calls the no-argument constructor and injects
 * nothing, and the true flag marks the binding as singleton, so Dagger reuses one instance.
 */
package com.elretor.zombie.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {

  public WebViewClientFactory$$InjectAdapter() {
    super("com.elretor.zombie.webview.WebViewClientFactory", "members/com.elretor.zombie.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }
}
