/*
 * Shows an indeterminate, cancelable progress spinner during sign-in. When the user cancels it, it
 * tells the AuthenticationFragment given through setAuthFragment to detach its handler and clear
 * its progress flag, so setAuthFragment must run before a cancel arrives.
 */
package com.elretor.zombie.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elretor.zombie.R;

public class AuthProgressDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.auth_progress_dialog_message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        _fragment.cleanupAfterDialog();
    }
    
    public void setAuthFragment(AuthenticationFragment fragment)
    {
        _fragment = fragment;
    }

    private AuthenticationFragment _fragment = null;
}
