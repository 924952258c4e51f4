package com.elretor.zombie.auth;

import com.elretor.zombie.library.operation.SignIn;

/**
 * Delegate interface for signing in.
 *
 */
public interface ISignInHandler {
    /**
     * Returns a SignIn operation built for the given credentials.
     */
    public SignIn signIn(String username, String password);
}
