/*
 * Dagger members-injector for DpsWebViewJavascriptInterface, which Dagger cannot construct because
 * the constructor needs a handler and an overlay id. The interface's constructor injects itself
 * through the application graph, which ends up here. attach resolves the three bindings,
 * getDependencies reports them for field injection, and injectMembers copies each resolved
 * instance into its field.
 */
package com.elretor.zombie.webview;

import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
    private Binding<NavigationController> _navigationController;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<ThreadUtils> _threadUtils;

    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        // The provide key is null, so this adapter is not a Provider; it only injects fields on an
        // object that already exists.
        super(null, "members/com.elretor.zombie.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each binding is requested with this class as the requirer, so linking errors name
        // DpsWebViewJavascriptInterface.
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.elretor.zombie.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elretor.zombie.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
        // All three are field dependencies. The first set, for constructor arguments, stays empty.
        set1.add(_navigationController);
        set1.add(_externalIntentHandler);
        set1.add(_threadUtils);
    }

    @Override
    public void injectMembers(DpsWebViewJavascriptInterface dpsWebViewJavascriptInterface) {
        // Each get call returns whatever instance the target binding provides; whether that is
        // shared depends on how that binding is scoped.
        dpsWebViewJavascriptInterface._navigationController = _navigationController.get();
        dpsWebViewJavascriptInterface._externalIntentHandler = _externalIntentHandler.get();
        dpsWebViewJavascriptInterface._threadUtils = _threadUtils.get();
    }
}
