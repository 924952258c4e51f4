/*
 * Library activity that picks an HTML or a native library fragment, shows the authentication
 * dialog on request and routes sign-in requests. The library fragment lives under the tag
 * "libraryFragmentTag", which both onCreate and signIn use to find it. A sign-in goes to that
 * fragment when it implements ISignInHandler, otherwise to LibraryModel. If neither can start a
 * sign-in yet, the call is retried after the model's current state-changing operation is removed.
 */
package com.elretor.zombie;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.elretor.zombie.auth.AuthProgressDialogFactory;
import com.elretor.zombie.auth.AuthenticationFragment;
import com.elretor.zombie.auth.AuthenticationHandlerFactory;
import com.elretor.zombie.auth.ISignInHandler;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.SignIn;
import com.elretor.zombie.purchasing.PurchasingActivity;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.AssetUtils;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {
	@Inject NetworkUtils _networkUtils;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject DeviceUtils _deviceUtils;
	@Inject LibraryModel _libraryModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject SettingsService _settingsService;
	@Inject AssetUtils _assetUtils;
	
	public LibraryActivity() {
		// Injection happens at construction, so the application graph must already exist.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When this activity is launched with FLAG_ACTIVITY_NEW_TASK but is not the task root, it
		// finishes straight away. Launches without that flag always continue.
		if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
			DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
			finish();
			return;
		}
		
		_deviceUtils.setOrientationFromManifestLock(this);
		
		super.setContentView(R.layout.library_activity);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// A fragment the framework restores after recreation is reused. The HTML-or-native choice
		// is made only when no fragment with the tag exists.
		Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
		
		if (fragment == null) {
			if (isHTMLLibraryEnabled()) {
				fragment = new HtmlLibraryFragment();
			} else {
				fragment = new NativeLibraryFragment();
			}
		}
		
		// Replacing under one fixed tag keeps at most one library fragment in the container.
		transaction.replace(R.id.library_fragment_container, fragment, "libraryFragmentTag");
		transaction.commit();
	}
	
	public void showAuthentication() {
		Fragment authDialog = getFragmentManager().findFragmentByTag("authDialog");
		
		// A second call while the dialog is still attached does nothing, so dialogs never stack.
		if (authDialog == null) {
			authDialog = new AuthenticationFragment();
			((AuthenticationFragment) authDialog).show(getFragmentManager(), "authDialog");
			// Running the pending transaction now lets a call right after this find the dialog by
			// its tag.
			getFragmentManager().executePendingTransactions();
		}
	}
	
	/**
	 * HTML library availability decides both which library fragment is created and whether native
	 * alerts are disabled.
	 */
	public boolean shouldDisableNativeAlert() {
		return isHTMLLibraryEnabled();
	}
	
	private boolean isHTMLLibraryEnabled() {
		return _assetUtils.isHtmlLibraryAvailable();
	}
	
	@Override
	public SignIn signIn(final String username, final String password)
	{
		Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
		
		SignIn signInOperation;
		if (fragment instanceof ISignInHandler) {
			signInOperation = ((ISignInHandler)fragment).signIn(username, password);
		} else {
			signInOperation = _libraryModel.signIn(username, password);
		}
		
		// A null result means no sign-in could start yet. The addOnce handler runs a single time
		// when the current state-changing operation is removed, and then calls signIn again with
		// the same credentials. The caller still receives null from this call and never gets the
		// retried operation.
		if (signInOperation == null) {
			// wait for sign in or cancellation
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
				@Override
				public void onDispatch(Object content) {
					signIn(username, password);
				}
			});
		}
		
		return signInOperation;
	}
}
