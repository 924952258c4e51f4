package com.elretor.zombie.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

/**
 * TextWatcher that calls a callback function to clear error messages once the input field has
 * user interaction, also removes itself from the watch list
 * 
 */
public class ErrorClearingTextWatcher implements TextWatcher {
    /**
     * All three fields are set once in the constructor and never change afterwards.
     */
    private String _errorText = null;
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;

    /**
     * Constructor
     * 
     * @param authFragment
     *            Fragment utilizing the text watcher
     * @param viewId
     *            The view ID to watch
     * @param errorText
     *            The displayed error text
     */
    public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int viewId, String errorText) {
        this._authFragment = authFragment;
        this._myViewId = viewId;
        this._errorText = errorText;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit, even one that leaves the same text, calls back; passing this lets the fragment
        // tell which watcher to detach for _myViewId.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId,
                _errorText);
    }

    /**
     * The other two callbacks do nothing; the error is cleared only after the text has changed.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * @return the error message text held by this watcher
     */
    public String getErrorText() {
        return _errorText;
    }
}
