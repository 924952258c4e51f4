/*
 * Dagger binding that supplies WebViewUtils by calling its no-argument constructor, with no fields
 * to inject and no other bindings to link.
 */
package com.elretor.zombie.web;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

    public WebViewUtils$$InjectAdapter() {
        // The true flag marks this binding as a singleton, which matches the @Singleton annotation
        // on WebViewUtils.
        super("com.elretor.zombie.web.WebViewUtils", "members/com.elretor.zombie.web.WebViewUtils", true, WebViewUtils.class);
    }

    @Override
    public WebViewUtils get() {
        return new WebViewUtils();
    }

}
