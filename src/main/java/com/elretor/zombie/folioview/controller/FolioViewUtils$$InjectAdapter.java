package com.elretor.zombie.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioViewUtils>} implementation which satisfies
 * Dagger's requirement for injecting instances with on-demand
 * constructor injection.
 */
public final class FolioViewUtils$$InjectAdapter
        extends Binding<FolioViewUtils>
        implements Provider<FolioViewUtils> {
    /**
     * The final true marks the binding as a singleton, matching the class's Singleton scope.
     */
    public FolioViewUtils$$InjectAdapter() {
        super("com.elretor.zombie.folioview.controller.FolioViewUtils",
              "members/com.elretor.zombie.folioview.controller.FolioViewUtils",
              true, FolioViewUtils.class);
    }

    @Override
    public FolioViewUtils get() {
        // The constructor takes no arguments, so no dependencies are linked here.
        return new FolioViewUtils();
    }
}
