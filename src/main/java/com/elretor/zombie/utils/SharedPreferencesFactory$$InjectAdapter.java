/*
 * Provides SharedPreferencesFactory to the Dagger 1 graph as a singleton. It builds the factory
 * through its no-argument constructor and injects nothing, so no dependencies are attached.
 */
package com.elretor.zombie.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link SharedPreferencesFactory}.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory>
        implements Provider<SharedPreferencesFactory> {
    public SharedPreferencesFactory$$InjectAdapter() {
        super("com.elretor.zombie.utils.SharedPreferencesFactory", "members/com.elretor.zombie.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharedPreferencesFactory get() {
        SharedPreferencesFactory result = new SharedPreferencesFactory();
        return result;
    }

}
