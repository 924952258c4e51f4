/*
 * Fragment for the HTML library that fills its service fields from the application graph when it
 * is constructed, and may ask about usage tracking each time it resumes. The prompt appears only
 * when the "Analytics/ShowOptInDialog" setting is true and no usage tracking choice is stored yet.
 */
package com.elretor.zombie;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.zombie.analytics.TrackerServiceUtils;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment {
	@Inject SettingsService _settingsService;
	@Inject PreferencesService _preferencesService;
	@Inject TrackerServiceUtils _trackerServiceUtils;
	
	public HtmlLibraryFragment() {
		// Injection runs in the constructor, so MainApplication must already have built its graph
		// before any instance is created.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		setRetainInstance(true);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void onResume() {
		super.onResume();
		Boolean optInFlag = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		
		// A missing setting, read as null, counts the same as false.
		if (optInFlag != null && optInFlag) {
			// preference id of the user's usage tracking choice
			Boolean userSubmittedPref = _preferencesService.getBoolean(R.string.USAGE_TRACKING_ENABLE_SETTING_KEY);
			// Null means the user has never answered; any stored true or false choice stops the
			// prompt from appearing again.
			if (userSubmittedPref == null) {
				_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.html_library_fragment, container, false);
	}
	
}
