/*
 * Dagger binding that fills the six @Inject fields of ArticleViewController. attach asks the
 * Linker for one binding per dependency, keyed by fully qualified class name. getDependencies
 * reports those bindings as members-injection dependencies, and injectMembers copies each
 * binding's get() result into the matching field. attach has to run before the other two methods,
 * because the binding fields stay null until it does.
 */
package com.elretor.zombie.folioview.controller;

import com.elretor.zombie.content.MemoryManager;
import com.elretor.zombie.utils.concurrent.ThreadUtils;
import com.elretor.zombie.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject} annotated fields and constructors.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
        implements MembersInjector<ArticleViewController> {
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MemoryManager> _memoryManager;
    private Binding<NavigationController> _navController;

    public ArticleViewController$$InjectAdapter() {
        // Passes no provide key and marks the binding as not a singleton; the "members/" key makes
        // this a members-only binding, so it injects the fields of an existing instance rather
        // than constructing one.
        super(null, "members/com.elretor.zombie.folioview.controller.ArticleViewController", false, ArticleViewController.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The second argument names ArticleViewController as the requester, so a binding that
        // cannot be found is reported against this class.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elretor.zombie.folioview.controller.ViewControllerFactory", ArticleViewController.class);
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elretor.zombie.utils.factories.ViewFactory", ArticleViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elretor.zombie.folioview.controller.FolioViewUtils", ArticleViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", ArticleViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elretor.zombie.content.MemoryManager", ArticleViewController.class);
        _navController = (Binding<NavigationController>) linker.requestBinding("com.elretor.zombie.folioview.controller.NavigationController", ArticleViewController.class);
    }

    /**
     * Used internally to get dependencies for non-injected members according to
     * their dependency graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six bindings go into injectMembersBindings and none into getBindings, because
        // nothing is passed to a constructor.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_navController);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying their dependencies.
     */
    @Override
    public void injectMembers(ArticleViewController object) {
        // Each get() resolves through a binding linked in attach. ArticleViewController's
        // constructor calls inject on the application graph before it uses _viewFactory, so it
        // relies on these assignments having already run.
        object._controllerFactory = _controllerFactory.get();
        object._viewFactory = _viewFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._memoryManager = _memoryManager.get();
        object._navController = _navController.get();
    }
}
