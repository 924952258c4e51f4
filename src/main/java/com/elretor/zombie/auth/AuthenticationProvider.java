package com.elretor.zombie.auth;

import com.elretor.zombie.signal.Signal;

/**
 * Contract for a credentials-based sign-in source with session state and change notification.
 */
public interface AuthenticationProvider
{

    /**
     * Handle credentials from the users
     * @return True if successful authentication; false otherwise
     * @throws Exception Underlying Exception that can be collected to get more information about an unsuccessful user authentication
     */
    public abstract boolean authenticate(String protocol, String credentials, String scopes) throws Exception;

    /**
     * @return true if currently has authentication credentials
     */
    public abstract boolean isAuthenticated();

    /**
     * Log out of the currently active session, clearing any locally stored authentication credentials.
     */
    public abstract void logout();

    /**
     * Signal carrying the new authentication state whenever it changes.
     */
    public abstract Signal<Boolean> getAuthenticationChangedSignal();

}
