/*
 * Reads and writes boolean settings keyed by string resources, turning each resource id into its
 * key string through the application context. The default SharedPreferences come from the injected
 * factory on first use and are cached for later calls.
 */
package com.elretor.zombie.utils;

import android.content.SharedPreferences;

import com.elretor.zombie.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {
	private SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}

	private SharedPreferences _sharedPreferences = null;

	public SharedPreferences getSharedPreferences() {
		// Fetched on first use, so building the service does not touch preferences.
		if (_sharedPreferences == null) {
			_sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
		}

		return _sharedPreferences;
	}

	public void setBoolean(int resourceId, boolean value) {
		final String key = MainApplication.getAppContext().getString(resourceId);
		// apply updates memory at once and writes to disk in the background, so a failed disk
		// write is not reported to the caller.
		getSharedPreferences().edit().putBoolean(key, value).apply();
	}

    /**
     * Returns a boolean if this key preference exists, otherwise null.
     */
	public Boolean getBoolean(int resourceId) {
		final String key = MainApplication.getAppContext().getString(resourceId);
		// The contains check lets callers tell a stored false from a missing key; the false
		// default is never returned when the key exists.
		return getSharedPreferences().contains(key) ? getSharedPreferences().getBoolean(key, false) : null;
	}
	
	public boolean getBoolean(int resourceId, boolean defaultValue) {
		final String key = MainApplication.getAppContext().getString(resourceId);
		return getSharedPreferences().getBoolean(key, defaultValue);
	}

	public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}
}
