/*
 * Dagger binding that both builds DpsWebViewClient and fills its two @Inject fields. The linker
 * calls attach first to resolve the NetworkUtils and NavigationController bindings. After that,
 * get creates a client and passes it to injectMembers, which copies each resolved instance into
 * the matching package-private field.
 */
package com.elretor.zombie.webview;

import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
    private Binding<NavigationController> _navigationController;
    private Binding<NetworkUtils> _networkUtils;

    public DpsWebViewClient$$InjectAdapter() {
        // The provide key and the members key both name DpsWebViewClient, and false leaves it
        // unscoped, so each get builds a new client.
        super("com.elretor.zombie.webview.DpsWebViewClient", "members/com.elretor.zombie.webview.DpsWebViewClient", false, DpsWebViewClient.class);
    }

    @Override
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.zombie.utils.NetworkUtils", DpsWebViewClient.class);
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.elretor.zombie.folioview.controller.NavigationController", DpsWebViewClient.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
        // Both bindings go in the second set, which holds field-injection dependencies; the first
        // set stays empty because the constructor takes no arguments.
        set1.add(_networkUtils);
        set1.add(_navigationController);
    }

    @Override
    public DpsWebViewClient get() {
        DpsWebViewClient result = new DpsWebViewClient();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DpsWebViewClient dpsWebViewClient) {
        // This relies on attach having run; before that, both binding fields are still null.
        dpsWebViewClient._networkUtils = _networkUtils.get();
        dpsWebViewClient._navigationController = _navigationController.get();
    }
}
