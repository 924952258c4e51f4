/*
 * Application-wide preference screen. It loads its entries from an XML resource, hides the
 * analytics entry unless a boolean setting turns it on, and hides the storage-location entry when
 * no external storage directory exists. Tapping the storage entry opens a storage selector dialog.
 * The storage entry's summary and enabled state are filled in by refreshUi, which runs once the
 * activity is created and again each time the storage-changed signal fires. Dependencies are
 * injected in the constructor, so they are ready before onCreate.
 */
package com.elretor.zombie.library.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.StorageLocation;
import com.elretor.zombie.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Contains the "global" application settings. The dependencies are members-injected from the application graph
 * when the fragment is constructed.
 */
public class SettingsFragment extends PreferenceFragment
{
	@Inject
	FileUtils _fileUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	StorageUtils _storageUtils;

	private Preference _analyticsEnabledPreference = null;
	private Preference _storageLocationPreference = null;
	/**
	 * Kept in a field so that one handler instance is added to the storage-changed signal.
	 */
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(final Void args)
		{
			refreshUi();
		}
	};

	public SettingsFragment()
	{
		// Members injection through the application graph.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.application_settings);

		_analyticsEnabledPreference = findPreference(getResources().getString(R.string.prefkey_settings_analytics_opt_out));
		_storageLocationPreference = findPreference(getResources().getString(R.string.prefkey_settings_storage_location));

		// The setting may be absent, so a null result is treated the same as false.
		Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		if (showOptInDialog == null || !showOptInDialog)
		{
			// Hide the analytics setting unless the opt-in dialog setting is enabled.
			getPreferenceScreen().removePreference(_analyticsEnabledPreference);
		}

		// No valid non-internal storage locations; only one place for media to go.
		if (_storageUtils.getExternalStorageDirs().isEmpty())
		{
			getPreferenceScreen().removePreference(_storageLocationPreference);
		}

		// The signal can fire at any later time, which is why refreshUi checks that the fragment
		// is still added.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// First fill of the storage summary; later updates come from the storage-changed handler.
		refreshUi();
	}

	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference)
	{
		if (preference == _storageLocationPreference)
		{
			// The tag check stops repeated taps from stacking a second selector dialog.
			if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null)
			{
				StorageSelectorFragment fragment = new StorageSelectorFragment();
				fragment.show(getFragmentManager(), "storageSelectorFragmentTag");
				// Committing the show right away registers the tag now, so a quick second tap
				// finds the dialog and opens no duplicate.
				getFragmentManager().executePendingTransactions();
			}
		}

		return false;
	}

	/**
	 * Synchronizes the UI with the system's current state.
	 */
	private void refreshUi()
	{
		// Signal dispatches can arrive while the fragment is detached, and getResources needs an
		// attached activity.
		if (!isAdded())
		{
			return;
		}

		// If no location matches the selected volume id, both the summary and the enabled state
		// are left as they are.
		StorageLocation storageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
		if (storageLocation != null)
		{
			if (storageLocation.isInternal())
			{
				_storageLocationPreference.setSummary(R.string.settings_storage_location_internal);
			}
			else if (storageLocation.canWrite())
			{
				// TODO retrieve the available space of a storage location.
				_storageLocationPreference.setSummary(String.format
						(
								getResources().getString(R.string.settings_storage_location_external),
								_fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first,
								_fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second
						)
				);
			}
			else
			{
				_storageLocationPreference.setSummary(R.string.settings_storage_location_unavailable);
			}

			final List<File> validStorageDirs = _storageUtils.getExternalStorageDirs();
			// removeAll with a null singleton removes every null entry from the returned list, so
			// only real directories are counted.
			validStorageDirs.removeAll(Collections.singleton(null));

			// Enabled when any external directory exists, or when the current selection is not
			// internal. For example, with no external directories and internal storage selected,
			// the entry is disabled.
			_storageLocationPreference.setEnabled(validStorageDirs.size() > 0 || !storageLocation.isInternal());
		}
	}
}
