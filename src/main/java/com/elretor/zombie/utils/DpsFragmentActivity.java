/*
 * Support-library FragmentActivity base with the same current-activity bookkeeping as the plain
 * activity base: onResume registers this instance with MainApplication, and onPause and onDestroy
 * clear it only if it is still the registered one. It logs fewer callbacks, namely resume, pause,
 * destroy and configuration changes, without the finishing flags.
 */
package com.elretor.zombie.utils;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

public abstract class DpsFragmentActivity extends FragmentActivity {
    
    @Override
    protected void onResume() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        MainApplication.setCurrentActivity(this);
    }
    
    @Override
    protected void onPause() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        clearReferences();
        super.onPause();       
    }
    
    @Override
    protected void onDestroy() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        clearReferences();
        super.onDestroy();    
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }
    
    
    /**
     * Leaves the reference alone when another activity holds it, so pausing this one cannot
     * unregister a different current activity.
     */
    private void clearReferences(){
        if(this.equals(MainApplication.getCurrentActivity())) {
            MainApplication.setCurrentActivity(null);
        }
    }
}
