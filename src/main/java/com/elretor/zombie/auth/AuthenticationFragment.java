/*
 * Presents the sign-in dialog. It collects an ID and password, validates them and the network, and
 * hands the actual sign-in to an AuthenticationHandler, which calls back into showProgressDialog,
 * dismissDialog, dismiss and showTransientError. Errors share one error view. Transient errors
 * register ErrorClearingTextWatchers on the input fields, tracked by view ID, so that editing a
 * field can clear the message. Across recreation, saved state carries each watcher's error text
 * and whether the progress dialog was up, and onResume either reattaches to a running SignIn or
 * finishes the attempt.
 */
package com.elretor.zombie.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.common.base.Strings;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.OperationState;
import com.elretor.zombie.library.operation.SignIn;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class AuthenticationFragment extends DialogFragment
{
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Injection must happen here because onCreateDialog immediately uses
        // _authenticationHandlerFactory and _settingsService; the cast assumes the application
        // context is a MainApplication.
        MainApplication application = (MainApplication) activity.getApplicationContext();
        application.getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.auth_login_title));
        builder.setIcon(R.drawable.alert_dialog_icon_bookpal);

        // The sign-in handler comes from whichever activity MainApplication reports as current,
        // not necessarily getActivity(). It stays null when that activity does not implement
        // ISignInHandler.
        ISignInHandler signInHandler = null;
        if (MainApplication.getCurrentActivity() instanceof ISignInHandler)
        {
            signInHandler = (ISignInHandler) MainApplication.getCurrentActivity();
        }
        // A fresh handler is made each time the dialog is built; onResume reattaches it to a
        // running sign-in when the progress dialog was showing.
        _handler =
                _authenticationHandlerFactory.createAuthenticationHandler(AuthenticationFragment.this, signInHandler);

        // Every later findViewById goes through _view, so the getters, validators and error
        // methods all require onCreateDialog to have run first.
        _view = getActivity().getLayoutInflater().inflate(R.layout.user_authentication, null);

        Button signInButton = (Button) _view.findViewById(R.id.loginButton);
        signInButton.setOnClickListener(_signInButtonClickListener);

        EditText passwordEditText = (EditText) _view.findViewById(R.id.auth_password_edittext);
        // Pressing Done or Enter on the password keyboard signs in the same way the button does.
        passwordEditText.setOnEditorActionListener(_doneButtonHandler);

        // these are both optional, so we might or might not hook up listeners for them depending on the configuration
        connectWebLink(R.id.forgot_password_text, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
        connectWebLink(R.id.create_account_text, "SignInUi/CreateAccountUrl", _createAccountListener);

        // handle restored state
        if (savedInstanceState != null)
        {
            // Re-registers watchers for error messages saved in onSaveInstanceState, so a restored
            // error can still be cleared by typing.
            restoreTextWatchers(savedInstanceState);
            // Only the flag is restored here; the progress fragment itself is looked up by its tag
            // in onResume.
            if (savedInstanceState.getBoolean("progressDialogShowing"))
            {
                progressDialogShowing = true;
            }
        }

        builder.setView(_view);

        AlertDialog dialog = builder.create();
        // ADJUST_PAN pans the window so the focused field stays visible when the keyboard opens,
        // instead of resizing the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Touching outside cancels this sign-in dialog only; the progress dialog is a separate
        // fragment with its own cancel handling.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked on every resume, so a connection lost or regained while paused shows or clears
        // the no-network message.
        validateNetwork();

        EditText authIdEditText = (EditText) _view.findViewById(R.id.auth_id_edittext);
        // Validation runs when a field loses focus, so an empty field is reported as the user
        // moves on rather than on every keystroke. Setting the listener on each resume replaces
        // the previous one.
        authIdEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    validateAuthIdInput();
                }
            }
        });
        EditText passwordEditText = (EditText) _view.findViewById(R.id.auth_password_edittext);
        passwordEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    validatePasswordInput();
                }
            }
        });

        // True either because showProgressDialog ran in this instance or because the flag was
        // restored; in the restored case the previous handler went away with the old instance.
        if (progressDialogShowing)
        {
            AuthProgressDialog progressDialog =
                    (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
            // A restored progress fragment has no reference to this new instance, so it is pointed
            // here for onCancel to reach the current handler.
            progressDialog.setAuthFragment(this);

            // There could be a signIn Operation pending.  If that the case, we'll re-attach to it. 
            // If it turns out that the operation has finished, we'll clean up that Operation. 
            Operation authOperation = _libraryModel.getCurrentStateChangingOperation();
            // Example: a current SignIn in any state other than FAILED reattaches and waits; no
            // current operation, a different kind, or a failed SignIn is treated as a finished
            // attempt.
            if (!(authOperation instanceof SignIn) || authOperation.getState() == OperationState.FAILED)
            {
                // If the signIn operation has finished since the last onResume() call, we'll call respondToAuthentication.
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissDialog();
                // Passing null means there is no throwable, so if the user is still signed out the
                // generic failure message is shown, not the server-error one.
                _handler.respondToAuthentication(null);
            }
            else
            {
                // If the operation is still pending, we'll re-attach to it.
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                // attach() subscribes to library model changes; the done handler is added once the
                // model reports a currentStateChangingOperation change.
                _handler.attach();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // For all of the EditTexts that are listening for text changes, we want to save their state
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
        {
            // Each watcher's error text is stored under its view ID turned into a string, the same
            // key restoreTextWatcher reads back.
            int editTextId = _viewsWithTextWatchers.keyAt(i);
            ErrorClearingTextWatcher errorTW = _viewsWithTextWatchers.get(editTextId);
            String errorMessageCausingClearing = errorTW.getErrorText();
            outState.putString(Integer.toString(editTextId), errorMessageCausingClearing);
        }

        if (progressDialogShowing)
        {
            // Written only when true; a missing key reads back as false.
            outState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops listening for sign-in completion while paused; onResume attaches again when the
        // progress dialog is up.
        _handler.detach();
    }

    public String getAuthId()
    {
        EditText authIdView = (EditText) _view.findViewById(R.id.auth_id_edittext);
        return authIdView.getText().toString();
    }

    public String getPassword()
    {
        EditText passwordView = (EditText) _view.findViewById(R.id.auth_password_edittext);
        return passwordView.getText().toString();
    }

    /**
     * Shows the message only when the error view is empty, and returns whether it did. An existing
     * error is never overwritten, which is why the transient-error methods add watchers only on
     * true.
     */
    public boolean showError(String message)
    {
        TextView errorText = (TextView) _view.findViewById(R.id.errorView);
        if ((errorText.getText() == null) || (errorText.getText().length() < 1))
        {
            errorText.setText(message);
            return true;
        }
        return false;
    }

    /**
     * Clears only when the displayed text equals expectedError, so a caller removes its own
     * message without erasing a different one.
     */
    public boolean clearError(String expectedError)
    {
        TextView errorText = (TextView) _view.findViewById(R.id.errorView);
        if ((errorText.getText() != null) && (errorText.getText().equals(expectedError)))
        {

            errorText.setText("");
            return true;
        }
        return false;
    }

    /**
     * Clears whatever error is shown and, only if there was one, schedules removal of every
     * registered watcher from its field.
     */
    public boolean clearError()
    {
        boolean toReturn = false;
        TextView errorText = (TextView) _view.findViewById(R.id.errorView);
        if ((errorText.getText() != null) && (errorText.getText().length() > 0))
        {
            errorText.setText("");
            toReturn = true;

            // Clear all of the current TextWatchers
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
            {
                int editTextId = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher errorTW = _viewsWithTextWatchers.get(editTextId);
                removeTextWatcher(editTextId, errorTW);
            }
        }
        return toReturn;
    }

    public void showTransientError(String error)
    {
        // If another error is already displayed, nothing is shown and no watchers are added.
        if (showError(error))
        {
            // Listen for editing of the AuthID and Password fields to clear the error.
            addClearingTextWatcher(R.id.auth_id_edittext, error);
            addClearingTextWatcher(R.id.auth_password_edittext, error);
        }
    }

    public void showTransientError(String error, int editTextId)
    {
        if (showError(error))
        {
            addClearingTextWatcher(editTextId, error);
        }
    }

    /**
     * Removes the map entry and the watcher only if this watcher's own message is still displayed,
     * so a newer error keeps its watchers.
     */
    public void clearTransientError(int editTextId, ErrorClearingTextWatcher errorTW, String errorMessageToClear)
    {
        if (clearError(errorMessageToClear))
        {
            _viewsWithTextWatchers.delete(editTextId);
            removeTextWatcher(editTextId, errorTW);
        }
    }

    public boolean validateAuthIdInput()
    {
        // Only empty text is invalid; whitespace-only input passes this check.
        boolean isValid = !Strings.isNullOrEmpty(((EditText) _view.findViewById(R.id.auth_id_edittext)).getText()
                .toString());
        if (!isValid)
        {
            // Tied to the ID field alone, so only editing that field clears this message.
            showTransientError(getResources().getString(R.string.auth_empty_id_error_message), R.id.auth_id_edittext);
        }
        return isValid;
    }

    public boolean validatePasswordInput()
    {
        String password = getPassword();
        boolean isValid = ((password != null) && (password.length() > 0));
        if (!isValid)
        {
            showTransientError(getResources().getString(R.string.auth_empty_password_error_message),
                    R.id.auth_password_edittext);
        }
        return isValid;
    }

    public boolean validateNetwork()
    {
        String message = getResources().getString(R.string.auth_no_network_message);
        // When offline, the message appears only if no other error is showing; when online, it is
        // cleared only if it is the one displayed.
        boolean isValid = _networkUtils.isOnline();
        if (!isValid)
        {
            showError(message);
        }
        else
        {
            clearError(message);
        }
        return isValid;
    }

    public void showProgressDialog()
    {
        AuthProgressDialog progressDialog = _authProgressDialogFactory.createAuthProgressDialog();

        progressDialog.setAuthFragment(this);
        // The tag is how dismissDialog and onResume find this fragment again, including after
        // recreation.
        progressDialog.show(getFragmentManager(), "AuthProgressDialog");
        progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", progressDialog.toString());
    }

    public void dismissDialog()
    {
        AuthProgressDialog progressDialog =
                (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        else
        {
            DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
        }
        // Runs even when no dialog was found, so the handler is detached and the flag is reset in
        // every case.
        cleanupAfterDialog();
    }

    public void cleanupAfterDialog()
    {
        // Also reached from AuthProgressDialog.onCancel, so cancelling the spinner stops listening
        // for completion.
        _handler.detach();
        progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState)
    {
        restoreTextWatcher(savedInstanceState, R.id.auth_id_edittext);
        restoreTextWatcher(savedInstanceState, R.id.auth_password_edittext);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId)
    {
        // A null string means no watcher was saved for this view.
        String errorMessageCausingClearing = savedInstanceState.getString(Integer.toString(editTextId));
        if (errorMessageCausingClearing != null)
        {
            addClearingTextWatcher(editTextId, errorMessageCausingClearing);
        }
    }

    private void addClearingTextWatcher(int editTextId, String errorMsg)
    {
        EditText editText = (EditText) _view.findViewById(editTextId);
        addClearingTextWatcherToView(editText, errorMsg);
    }

    private void addClearingTextWatcherToView(EditText editText, String error)
    {
        // Replaces the watcher registered for this view: the new one is attached at once, the old
        // one's removal is posted, and the map then holds only the new one.
        ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, editText.getId(), error);
        editText.addTextChangedListener(tw);
        ErrorClearingTextWatcher existingErrorTw = _viewsWithTextWatchers.get(editText.getId());
        if (existingErrorTw != null)
        {
            removeTextWatcher(editText.getId(), existingErrorTw);
            DpsLog.d(DpsLogCategory.AUTH_VIEW,
                    "Now actually removing TW for view ID [%d] with message [%s].",
                    editText.getId(),
                    error);
        }
        _viewsWithTextWatchers.put(editText.getId(), tw);
    }

    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher)
    {
        final EditText foundView = (EditText) _view.findViewById(editTextId);

        // Removal is deferred to the view's message queue, so the watcher stays attached until the
        // current UI work finishes.
        foundView.post(new Runnable()
        {
            @Override
            public void run()
            {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW,
                        "Now actually removing TW for view ID [%d] with message [%s].",
                        editTextId,
                        textWatcher.getErrorText());
            }
        });
    }

    private void connectWebLink(int textViewId, String optionalSettingName, View.OnClickListener clickListener)
    {
        TextView linkView = (TextView) _view.findViewById(textViewId);

        // A missing setting, an unparsable URL, or a URL with no scheme such as a value without a
        // "scheme:" prefix hides the link. Only a URL that has a scheme gets the click listener.
        String url = _settingsService.getString(optionalSettingName);
        if (url != null)
        {
            URI uri = null;
            try
            {
                uri = UriUtils.stringToJavaUri(url);
            }
            catch (URISyntaxException e)
            {
                DpsLog.w(DpsLogCategory.AUTHENTICATION,
                        e,
                        "unable to parse a valid URL from the text in the configuration file: %s",
                        url);
            }

            // We'll dismiss any invalid URLs by checking for a null Scheme (a la http)
            if (uri == null || uri.getScheme() == null)
            {
                linkView.setVisibility(View.GONE);
            }
            else
            {
                linkView.setOnClickListener(clickListener);
            }
        }
        else
        {
            linkView.setVisibility(View.GONE);
        }
    }

    private OnClickListener _forgotPasswordListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The setting is read again at click time; connectWebLink attaches this listener only
            // when the value parsed with a scheme.
            String optionalForgotPasswordUrlText = _settingsService.getString("SignInUi/ForgotPasswordUrl");

            Uri uri = Uri.parse(optionalForgotPasswordUrlText);
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
        }
    };

    private OnClickListener _createAccountListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String optionalCreateAccountUrlText = _settingsService.getString("SignInUi/CreateAccountUrl");

            Uri uri = Uri.parse(optionalCreateAccountUrlText);
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
        }
    };

    // These guys do the grunt work of using the _handler to perform authentication
    private OnClickListener _signInButtonClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _handler.handleAuthentication();
        }
    };

    private OnEditorActionListener _doneButtonHandler = new OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Enter key events arrive with a non-null event, while a plain Done action passes
            // null, so both paths must be checked.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                _handler.handleAuthentication();
            }
            // Returning false leaves the action unconsumed, so the system's default handling for
            // it still runs.
            return false;
        }
    };

    //======================================================================
    // Package-private member data that Dagger fills in for us
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    // Instance fields
    private View _view = null;
    /**
     * Maps an EditText ID to its single active watcher; the capacity of 2 matches the two input
     * fields.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
    /**
     * Set in showProgressDialog, cleared in cleanupAfterDialog, and saved across recreation.
     */
    private boolean progressDialogShowing = false;
    /**
     * Created in onCreateDialog and used by the listeners, onResume and onPause.
     */
    private AuthenticationHandler _handler = null;
}
