/*
 * Supplies the graph with NotificationHelper instances built by its no-argument constructor; with
 * no dependencies it overrides neither attach nor getDependencies.
 */
package com.elretor.zombie.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code @Singleton NotificationHelper} instances.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
    public NotificationHelper$$InjectAdapter() {
        // The third argument flags the binding as singleton.
        super("com.elretor.zombie.utils.NotificationHelper", "members/com.elretor.zombie.utils.NotificationHelper", true, NotificationHelper.class);
    }

    @Override
    public NotificationHelper get() {
        return new NotificationHelper();
    }
}
