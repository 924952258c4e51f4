/*
 * Asks the user in a dialog whether usage tracking may be enabled and stores the answer as a
 * boolean preference. A single injected instance receives an alert helper and a preferences
 * service. It keeps the last dialog it showed, so a call made while that dialog is on screen
 * builds nothing new.
 */
package com.elretor.zombie.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elretor.zombie.R;
import com.elretor.zombie.utils.AlertUtils;
import com.elretor.zombie.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerServiceUtils {

	/**
	 * Constants for SharedPreferences.
	 */
	protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";

	protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

	private AlertUtils _alertUtils;

	private PreferencesService _preferenceService;

	/**
	 * Replaced on each new prompt. A dismissed dialog stays referenced but fails the isShowing
	 * check, so the next call builds a fresh one.
	 */
	private AlertDialog _usagePromptDialog;
	
	@Inject
	public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferenceService) {
		_alertUtils = alertUtils;
		_preferenceService = preferenceService;
	}

	public void showEnableUsageTrackerPrompt(Activity activity) {
		if (_usagePromptDialog == null || !_usagePromptDialog.isShowing()) {
			AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
			builder.setTitle(activity.getResources().getString(R.string.usage_tracking_prompt_title));
			builder.setMessage(activity.getResources().getString(R.string.usage_tracking_prompt_text));

			builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int which) {
					// OK stores true under the tracking setting key; Cancel below stores false
					// under the same key.
					_preferenceService.setBoolean(R.string.USAGE_TRACKING_ENABLE_SETTING_KEY, true);
				}
			});

			builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int which) {
					_preferenceService.setBoolean(R.string.USAGE_TRACKING_ENABLE_SETTING_KEY, false);
				}
			});

			_usagePromptDialog = builder.show();
			// Set after show, so a tap outside the dialog does not dismiss it.
			_usagePromptDialog.setCanceledOnTouchOutside(false);
		}
	}

}
