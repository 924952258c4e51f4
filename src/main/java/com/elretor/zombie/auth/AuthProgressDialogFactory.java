package com.elretor.zombie.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating AuthProgressDialogs.
 */
@Singleton
public class AuthProgressDialogFactory {
    
    @Inject
    public AuthProgressDialogFactory()    { }
    
    /**
     * Creates a new AuthProgressDialog
     * @return the new dialog
     */
    public AuthProgressDialog createAuthProgressDialog()
    {
        // A new instance on every call, so each sign-in attempt gets its own dialog fragment.
        AuthProgressDialog dialog =  new AuthProgressDialog();       

        return dialog;
    }
}
