/*
 * Activity that hosts one InAppBrowserFragment in its container and keeps a reference to it across
 * recreation. The reference is stored in the saved-state bundle under the key "browser_fragment".
 */
package com.elretor.zombie;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.elretor.zombie.utils.DpsFragmentActivity;
import com.elretor.zombie.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity
{
	private Fragment _fragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app_browser_activity);

		// On first creation a fragment is added. On recreation the saved reference is restored,
		// and a new fragment is added only if that lookup returns null.
		if (savedInstanceState == null) {
			addFragment();
		} else {
			_fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
			if (_fragment == null) {
				addFragment();
			}
		}
	}

	private void addFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		_fragment = new InAppBrowserFragment();
		_fragment.setRetainInstance(true);
		transaction.add(R.id.browser_fragment_container, _fragment, "browser_fragment");
		transaction.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the reference that onCreate reads back with getFragment; this is skipped when no
		// fragment exists.
		if (_fragment != null) getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
	}
}
