/*
 * Drives one sign-in attempt for an AuthenticationFragment. handleAuthentication validates input
 * through the fragment, shows the progress dialog and asks the ISignInHandler to sign in.
 * Completion is observed in two stages: the model's change signal reports a new current SignIn,
 * and that SignIn's work-done signal is then forwarded to the UI thread. respondToAuthentication
 * dismisses the progress dialog, closes the sign-in dialog on success or shows a failure message,
 * and detaches.
 */
package com.elretor.zombie.auth;

import android.content.res.Resources;

import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.SignIn;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;

import java.util.List;

public class AuthenticationHandler
{
    protected AuthenticationHandler(AuthenticationFragment authFragment,
            LibraryModel libraryModel,
            ISignInHandler handler)
    {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        if (authFragment == null)
        {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }
        _authFragment = authFragment;
        _libraryModel = libraryModel;
        _signInHandler = handler;
    }

    public void handleAuthentication()
    {
        // Clears any old error first, because showError never replaces existing text and the
        // checks below need to show theirs.
        _authFragment.clearError();

        // The checks short-circuit, so only the first failure shows an error. For example, being
        // offline with an empty password shows only the network message.
        if (_authFragment.validateNetwork() && _authFragment.validateAuthIdInput() && _authFragment.validatePasswordInput())
        {
            _authFragment.showProgressDialog();
            // Attached before signIn is called, so the model's operation change is observed even
            // if signIn starts the operation immediately.
            attach();
            _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
        }
    }

    public void attach()
    {
        _libraryModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    /**
     * Stops listening for auth operation completions.
     */
    public void detach()
    {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _libraryModel.getChangedSignal().remove(_changeHandler);
        // _changeHandler added the done handler to a SignIn's signal, so detach removes it from
        // whatever SignIn is current now.
        Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
        if (currentOperation instanceof SignIn)
        {
            ((SignIn) currentOperation).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * Update the UI based on what the library says happened
     */
    public void respondToAuthentication(Throwable authThrowable)
    {
        // Dismiss the progress dialog
        _authFragment.dismissDialog();

        // Success is judged from the model's signed-in state, not from the throwable.
        if (_libraryModel.isSignedIn())
        {
            _authFragment.dismiss();
        }
        else 
        {
            Resources ourResources = _authFragment.getResources();
            // A temporary ViewerException gets the server-error message; any other throwable, or
            // null, gets the generic failure message.
            if (authThrowable instanceof ViewerException && ((ViewerException)authThrowable).temporary)
            {
                _authFragment.showTransientError(ourResources.getString(R.string.auth_failure_server_error_message));
            }
            else
            {
                _authFragment.showTransientError(ourResources.getString(R.string.auth_failure_message));
            }
        }

        // Detaches after every outcome, so a later attempt must attach again through
        // handleAuthentication or onResume.
        detach();
    }

    /**
     * private members
     */
    private final AuthenticationFragment _authFragment;
    private final LibraryModel _libraryModel;
    private final ISignInHandler _signInHandler;

    /**
     * Handler for changes to the library model.  Currently we just want the signal when the currentStateChangingOperation has changed. 
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> value)
        {
            for (PropertyChange<LibraryModel> change : value)
            {
                // Other property changes in the same batch are ignored.
                if (change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
                    if (currentOperation instanceof SignIn)
                    {
                        SignIn signInOperation = (SignIn) currentOperation;
                        Signal<Operation<Void>> workDoneSignal = signInOperation.getWorkDoneSignal();
                        // Registered with addOnce; detach also removes it if the attempt ends
                        // another way.
                        workDoneSignal.addOnce(_signInDoneHandler);
                    }
                }
            }
        }
    };

    /**
     * Handler called when the library signs in (or fails to)
     */
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> value)
        {
            final Operation<Void> sourceOfSignal = value;
            // The throwable is read here and captured, so the UI-thread runnable sees the value
            // the operation reported on completion.
            final Throwable authThrowable = sourceOfSignal.getThrowable();
            // Moves to the UI thread because respondToAuthentication changes views and dialogs.
            _authFragment.getActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    respondToAuthentication(authThrowable);
                }
            });
        }
    };
}
