/*
 * Full-screen video controls that, when the device reports immersive mode as enabled, set the
 * video view's system UI flags each time the controls' visibility changes. Showing the controls
 * uses layout flags only, so content lays out full screen while the system bars stay visible.
 * Hiding them adds fullscreen, hidden-navigation, low-profile and immersive flags, so the bars
 * disappear.
 */
package com.elretor.zombie.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elretor.zombie.utils.DeviceUtils;

import javax.inject.Inject;

public class FullscreenCustomVideoControls extends CustomVideoControls {
	
	@Inject
	DeviceUtils _deviceUtils;
	
    /**
     * Read once per instance and not refreshed afterwards.
     */
    private final boolean _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();

    public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressLint("InlinedApi")
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Beyond the superclass call, nothing happens when immersive mode is off or there is no
        // video view.
        if (!_immersiveModeEnabled || _videoView == null) {
            return;
        }

        if (visibility == VISIBLE) {
            // Show everything
            _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            // Hide everything
            _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
