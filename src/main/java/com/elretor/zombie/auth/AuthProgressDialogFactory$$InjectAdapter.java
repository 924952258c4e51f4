/*
 * Dagger binding that builds AuthProgressDialogFactory with its no-argument constructor; it
 * injects no fields, so get() is just the constructor call.
 */
package com.elretor.zombie.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection code for AuthProgressDialogFactory
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory>
                                                            implements Provider<AuthProgressDialogFactory>
{

    /** Registers the binding for AuthProgressDialogFactory */  
    public AuthProgressDialogFactory$$InjectAdapter()
    {
        // The true flag marks the binding as a singleton, so Dagger shares one factory; the first
        // key names the provided type, the second its members injection.
        super("com.elretor.zombie.auth.AuthProgressDialogFactory",
              "members/com.elretor.zombie.auth.AuthProgressDialogFactory",
              true,
              AuthProgressDialogFactory.class);
    }
    
    /** Actually builds the object. */  
    @Override
    public AuthProgressDialogFactory get()
    {
        AuthProgressDialogFactory factory = new AuthProgressDialogFactory();
        return factory;
    }
}
