/*
 * Lets Dagger fill the injected fields of an already-built WebOverlayView, since it offers no way
 * to construct one. attach must run before injectMembers; until then both binding fields are null.
 * attach asks the linker for the delegate-factory binding and for the members binding of
 * DpsAbstractWebView. getDependencies reports both as members-injection dependencies.
 * injectMembers sets this class's field first and then hands the same object to the supertype
 * binding, so inherited injected fields are filled too.
 */
package com.elretor.zombie.content.overlays.web;

import com.elretor.zombie.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.zombie.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView>
        implements MembersInjector<WebOverlayView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> supertype;

    public WebOverlayView$$InjectAdapter() {
        // The null provide key and the "members/" key make this a members-only binding, and false
        // marks it as not a singleton.
        super(null, "members/com.elretor.zombie.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        this._contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.elretor.zombie.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
        // The last two arguments say the superclass need not have injectable members and that the
        // binding may go unused.
        this.supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.elretor.zombie.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        // Only the second set (members-injection dependencies) is filled, because nothing is
        // injected through a constructor.
        set2.add(this._contentLifecycleDelegateFactory);
        set2.add(this.supertype);
    }

    @Override
    public void injectMembers(WebOverlayView webOverlayView) {
        webOverlayView._contentLifecycleDelegateFactory = this._contentLifecycleDelegateFactory.get();
        this.supertype.injectMembers(webOverlayView);
    }
}
