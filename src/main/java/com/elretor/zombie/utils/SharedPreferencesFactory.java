/*
 * Supplies Android SharedPreferences through the Context returned by
 * MainApplication.getAppContext(), so callers need no Context of their own.
 */
package com.elretor.zombie.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elretor.zombie.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {
    @Inject
    public SharedPreferencesFactory() {
    }

    /**
     * The name and mode are passed unchanged to Context.getSharedPreferences; the same name
     * returns the same preferences file.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
