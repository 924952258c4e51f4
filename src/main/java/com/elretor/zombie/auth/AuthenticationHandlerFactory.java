package com.elretor.zombie.auth;

import com.elretor.zombie.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating AuthenticationHandler objects.
 *
 */
@Singleton
public class AuthenticationHandlerFactory
{
    @Inject
    public AuthenticationHandlerFactory() { }
    
    /**
     * Creates an AuthenticationHandler for the given fragment, using the injected LibraryModel
     * @return the new handler
     */
    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment fragment, ISignInHandler signInHandler)
    {
        // The LibraryModel comes from injection and is null unless the factory was built through
        // Dagger.
        return new AuthenticationHandler(fragment, _libraryModel, signInHandler);
    }

    /** Injected member variables */
    @Inject
    LibraryModel _libraryModel;
}
