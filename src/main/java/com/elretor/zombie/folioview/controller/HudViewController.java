/*
 * Shows and hides the reading activity's action bar and system bars. showHud reveals them and
 * posts a HudTimerTask on the content view that calls hideHud after a delay; hideHud hides them
 * and cancels that task. The activity is held weakly, so most methods first check whether it still
 * exists. startHudTimer and stopHudTimer are synchronized and share _hudTimerTask, which keeps at
 * most one hide pending.
 */
package com.elretor.zombie.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.library.model.Marketplace;
import com.elretor.zombie.model.Folio;

import java.lang.ref.WeakReference;

public class HudViewController
{    
    /**
     * The pending hide task, or null when none is scheduled.
     */
    private Runnable _hudTimerTask = null;
    /**
     * A weak reference so the controller does not keep a finished activity alive.
     */
    private final WeakReference<Activity> _activity;
    private final SettingsService _settingsService;
    
    /**
     * Only the activity is null-checked; the settings service is stored as given.
     */
    HudViewController(Activity activity, SettingsService settingsService)
    {
        if(activity == null)
            throw new NullPointerException("Expected a non-null activity!");
        
        _activity = new WeakReference<Activity>(activity);
        _settingsService = settingsService;
    }
    
    public void initWithFolio(Folio folio)
    {
        Activity activity = _activity.get();
        if(activity != null)
        {
            // Android accepts requestWindowFeature only before the activity's content is set, so
            // initWithFolio has to run before that point.
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            ActionBar actionBar = activity.getActionBar();

            // Up navigation is enabled for every marketplace except one.
            if (_settingsService.getMarketplace() != Marketplace.SAMSUNG)
                actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(folio.getMagazineTitle());
            actionBar.setSubtitle(folio.getFolioNumber());
        }
    }

    public synchronized void startHudTimer()
    {
        // Cancelling first makes repeated calls restart the delay instead of stacking hides. For
        // example, calls at 0 s and 2 s hide the HUD at 5 s.
        stopHudTimer();
        _hudTimerTask = new HudTimerTask(this);
        // getContentView returns null once the activity is gone, so this call needs a live
        // activity.
        getContentView().postDelayed(_hudTimerTask, HudTimerTask.HIDE_DELAY);
    }

    public synchronized void stopHudTimer()
    {
        if(_hudTimerTask != null)
        {
            getContentView().removeCallbacks(_hudTimerTask);
            _hudTimerTask = null;
        }
    }
    
    @SuppressLint("InlinedApi")
    public void hideHud()
    {
        Activity activity = _activity.get();
        if(activity != null)
            activity.getActionBar().hide();
        
        View contentView = getContentView();
        if(contentView != null)
        {
            // API 19 and up: immersive flags hide both the status and navigation bars. The layout
            // flags keep content laid out as if the bars were already hidden, so it does not
            // shift.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
            {
                contentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                );
                if(activity.hasWindowFocus())
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
            {
                // API 16 to 18: only the status bar is hidden and the navigation bar stays. Below
                // API 16 just the action bar is hidden.
                contentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                );
                if(activity.hasWindowFocus())
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Also runs when the timer task itself calls hideHud, which clears the reference to
            // the finished task.
            stopHudTimer();
        }
    }

    @SuppressLint("InlinedApi")
    public void showHud()
    {
        Activity activity = _activity.get();
        if(activity != null)
        {
            activity.getActionBar().show();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
            {
                // Removes the fullscreen window flag that hideHud may have added.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        View contentView = getContentView();
        if(contentView != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
            {
                // Keeps the stable layout flags but drops the hide flags, so the bars reappear
                // without the content reflowing.
                contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
            {
                contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            // Restarts auto-hide, but only when a content view exists.
            startHudTimer();
        }
    }
    
    public boolean hudIsVisible()
    {
        Activity activity = _activity.get();
        // Reflects only the action bar's state, and reports false once the activity is gone.
        return activity != null ? activity.getActionBar().isShowing() : false;
    }
    
    private View getContentView()
    {
        Activity activity = _activity.get();
        return (activity == null) ? null : activity.findViewById(android.R.id.content);
    }
    
    /**
     * Holds the controller strongly and runs on the UI thread through the content view's
     * postDelayed.
     */
    static final class HudTimerTask implements Runnable
    {        
        /**
         * Milliseconds.
         */
        private final static int HIDE_DELAY = 3000;
        private final HudViewController _controller;
        
        HudTimerTask(HudViewController controller)
        {
            _controller = controller;
        }

        @Override
        public void run()
        {
            _controller.hideHud();
        }
    }
}
