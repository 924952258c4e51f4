/*
 * Base activity that logs each lifecycle callback and keeps MainApplication's current-activity
 * reference pointing at the resumed instance. onResume sets the reference; onPause and onDestroy
 * clear it through clearReferences, but only while it still holds this instance, so a different
 * activity already registered is left in place. Subclasses get this behaviour by extending this
 * class instead of Activity.
 */
package com.elretor.zombie.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

public abstract class DpsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each log line tags the runtime subclass name with the hexadecimal hash code, for example
        // MyActivity@1a2b3c - onCreate(), so separate instances of one activity can be told apart.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onStart();
    }

    @Override
    protected void onResume() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        // Set after super.onResume, so the reference is published only once the superclass resume
        // step has returned.
        MainApplication.setCurrentActivity(this);
    }
    
    @Override
    protected void onPause() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());

        // Clearing on pause, not only on destroy, means a paused activity stops being reported as
        // current until it resumes.
        clearReferences();
        super.onPause();       
    }

    @Override
    protected void onStop() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());
        super.onStop();
    }
    
    @Override
    protected void onRestart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onRestart();
    }
    
    @Override
    protected void onDestroy() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        clearReferences();
        super.onDestroy();    
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }
    
    
    private void clearReferences(){
        // Comparing with the stored activity keeps this from wiping a reference that another
        // activity has set meanwhile.
        if(this.equals(MainApplication.getCurrentActivity())) {
            MainApplication.setCurrentActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);
    }
}
