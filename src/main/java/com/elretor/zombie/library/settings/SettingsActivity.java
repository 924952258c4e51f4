package com.elretor.zombie.library.settings;

import android.os.Bundle;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.utils.DpsActivity;

/**
 * The settings screen: hosts the {@link SettingsFragment} (storage location, analytics opt-out).
 */
public class SettingsActivity extends DpsActivity {

    public SettingsActivity() {
        // Injection runs in the constructor, so the application graph must already exist when the
        // system creates this activity.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // With replace the content view holds exactly one settings fragment.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
