/*
 * Fills HtmlAssetView's three injected fields from the object graph, then passes the same instance
 * to DpsAbstractWebView's members binding so the superclass's injected fields are filled as well.
 * attach must run first: it looks up each binding by its class-name key. getDependencies reports
 * all four as injection dependencies, so the linker resolves them before injectMembers runs.
 */
package com.elretor.zombie.content;

import com.elretor.zombie.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.concurrent.ThreadUtils;
import com.elretor.zombie.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger Injection Adapter for {@link HtmlAssetView}.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {

    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;

    private Binding<DpsAbstractWebView> supertype;

    public HtmlAssetView$$InjectAdapter() {
        super(null, "members/com.elretor.zombie.content.HtmlAssetView", false,
                HtmlAssetView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker
                .requestBinding("com.elretor.zombie.content.delegates.ContentLifecycleDelegateFactory",
                        HtmlAssetView.class);
        _networkUtils = (Binding<NetworkUtils>) linker
                .requestBinding("com.elretor.zombie.utils.NetworkUtils", HtmlAssetView.class);
        _threadUtils = (Binding<ThreadUtils>) linker
                .requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils",
                        HtmlAssetView.class);
        // The "members/" key requests the superclass's field injector rather than a provider of
        // new instances.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.elretor.zombie.webview.DpsAbstractWebView", HtmlAssetView.class, false,
                true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        injectBindings.add(_contentLifecycleDelegateFactory);
        injectBindings.add(_networkUtils);
        injectBindings.add(_threadUtils);
        injectBindings.add(supertype);
    }

    @Override
    public void injectMembers(HtmlAssetView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        // The subclass fields are assigned first, then the superclass's members binding handles
        // the fields declared there.
        supertype.injectMembers(object);
    }

}
