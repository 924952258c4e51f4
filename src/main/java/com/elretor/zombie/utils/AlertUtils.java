/*
 * Builds alert dialogs on the current activity, chiefly a confirmation before a download over a
 * metered network. The check runs on the caller's thread. Only when a dialog is needed is it built
 * and shown on the UI thread through ThreadUtils, and the user's choice decides which runnable
 * runs.
 */
package com.elretor.zombie.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {

	@Inject
	PreferencesService _preferencesService;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	ThreadUtils _threadUtils;


	@Inject
	public AlertUtils() {}


	/**
	 * Returns null when MainApplication reports no current activity, after logging an error;
	 * callers must check for null.
	 */
	public AlertDialog.Builder createAlertBuilder() {
		AlertDialog.Builder builder = null;

		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			builder = new AlertDialog.Builder(currentActivity);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
		}
		return builder;
	}


	public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {

		// Skips the dialog and runs positiveRunnable at once on the calling thread when the user
		// has allowed metered downloads or the network is not metered.
		if (_preferencesService.getBoolean(R.string.library_download_metered_key, false) || !_networkUtils.isNetworkMetered()) {
			positiveRunnable.run();
		} else {
			Runnable uiRunnable = new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder= createAlertBuilder();
					// No activity to show the dialog on
					if (builder == null) {
						// Neither runnable is run here, so the caller gets no callback at all.
						return;
					}

					builder.setTitle(R.string.alert_metered_network_title);
					builder.setMessage(R.string.alert_metered_network_message);

					// Not cancelable, so the dialog closes only through one of its three buttons.
					builder.setCancelable(false);

					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							positiveRunnable.run();
							dialog.dismiss();
						}
					});

					builder.setNeutralButton(R.string.yes_always, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saved first, so later calls skip the dialog through the preference
							// check above.
							_preferencesService.setBoolean(R.string.library_download_metered_key, true);
							positiveRunnable.run();
							dialog.dismiss();
						}
					});

					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// negativeRunnable is optional; a null one just dismisses the dialog.
							if (negativeRunnable != null) {
								negativeRunnable.run();
							}
							dialog.dismiss();
						}
					});

					builder.show();
				}
			};

			_threadUtils.runOnUiThread(uiRunnable);
		}
	}
}
