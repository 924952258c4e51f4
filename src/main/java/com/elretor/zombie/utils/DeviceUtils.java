package com.elretor.zombie.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.model.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Helper class for getting information about the device */
@Singleton
public class DeviceUtils {
    /**
     * Resources and the preferences factory are injected as fields, so they are null until
     * injection has run; no method here may be called from the constructor.
     */
    @Inject
    Resources _resources;
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    private MemoryProfile _memoryProfile;
    private String _id;
    private Properties _versionProperties;
    private Dimension _portraitDisplaySpace;
    private Dimension _landscapeDisplaySpace;
    
    @Inject
    public DeviceUtils() {
        // these members are filled in lazily
        _memoryProfile = null;
        _id = null;
        _versionProperties = null;
        _portraitDisplaySpace = null;
        _landscapeDisplaySpace = null;
    }

    /**
     * Get a String that uniquely identifies this device.
     *
     * @return A String that uniquely identifies this device.
     */
    public synchronized String getDeviceId() {
        // Synchronized so that concurrent first calls cannot each generate and store a different
        // UUID.
        if( _id == null ) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
            _id = prefs.getString("deviceId", null);
            if(_id == null ) {
                // there isn't already an ID so generate one now
                _id = UUID.randomUUID().toString();                    
                
                // remember the ID for next time
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("deviceId", _id);
                // apply() writes to disk asynchronously; the in-memory _id is already set, so
                // later calls in this process see the same value.
                editor.apply();
            }
        }
        return _id;
    }        

    /**
     * Gets the manufacturer and model of the device, in lower case.
     *
     * @return e.g. "lge lg-p936"
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        // Some models already include the manufacturer, for example "lge" and "lge lg-p936", so it
        // is not repeated.
        return (model.startsWith(manufacturer)) ? model : manufacturer + " " + model;
    }

    /**
     * Get the current display orientation of the device.
     *
     * @return Orientation of the display based on the size of the viewport.
     */
    public Orientation getCurrentOrientation() {
        Dimension usableSize = getUsableScreenDimensions();

        // A square display counts as portrait.
        if( usableSize.width > usableSize.height) {
            return Orientation.LANDSCAPE;
        } else {
            return Orientation.PORTRAIT;
        }
    }

    /**
     * Get the default orientation of the device. The default orientation is determined by the
     * width of the display when the device is in its natural orientation.
     *
     * @return Orientation of the device when in its natural orientation, which will either be
     * {@link com.elretor.zombie.model.Orientation#LANDSCAPE} or {@link com.elretor.zombie.model.Orientation#PORTRAIT}.
     */
    public Orientation getDefaultOrientation() {
        Configuration config = _resources.getConfiguration();
        int rotation = getCurrentRotation();
        // If the device reports landscape at rotation 0 or 180, or portrait at 90 or 270, its
        // natural orientation is landscape.
        if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
             ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Orientation.LANDSCAPE;
        }
        return Orientation.PORTRAIT;
    }
    
    /**
     * Get the current rotation of the device. The current rotation of the device is the 
     * orientation in which the device is being held by the user. This is different from
     * its default orientation, as defined by its manufacturer.
     * @return The device rotation, one of the Surface.ROTATION_* constants.
     */
    public int getCurrentRotation() {
        Context context = MainApplication.getAppContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Set the requested orientation for this activity's window.
     *
     * @param requestedOrientation The orientations the activity may be shown in.
     *
     * @param respectManifest If true and the orientation has been locked in the manifest, this
     * method call will be ignored.
     *
     * @return true if the orientation was respected.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations requestedOrientation, boolean respectManifest) {
        int activityOrientation;

        if (respectManifest) {
            try { //check the manifest for a lock
                ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);

                // Any orientation declared in the manifest, not only a landscape or portrait lock,
                // makes this return false without changing anything.
                if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) { //locked in the manifest, so return
                    return false;
                }
            } catch (NameNotFoundException e) {
                // If the activity info cannot be read, the method carries on and applies the
                // requested orientation anyway.
                DpsLog.e(DpsLogCategory.FOLIO_VIEW,"Unable to determine whether to lock the screen orientation.");
            }
        }

        switch (requestedOrientation) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW,"Restricting the device orientation to landscape.");
                // The USER_ variants, available from JELLY_BEAN_MR2, honour the user's rotation
                // lock; older versions fall back to the sensor-based variants.
                activityOrientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW,"Restricting the device orientation to portrait.");
                activityOrientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW,"Permitting any device orientation.");
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + requestedOrientation);
        }

        // A weak reference lets the activity be collected before the posted runnable runs; in that
        // case the request is dropped.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        final int requestedOrientation$ = activityOrientation;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity$ = activityRef.get();
                if (activity$ != null) {
                    activity$.setRequestedOrientation(requestedOrientation$);
                }
            }
        });
        
        // Returns true once the change is posted, not once it has been applied.
        return true;
    }

    /**
     * Sets the orientation based on the orientation manifest lock
     * @param activity the activity whose orientation is set
     */
    public void setOrientationFromManifestLock(Activity activity) {
        //respect a manifest orientation lock

        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);

            // Any landscape value in the manifest counts as landscape; every other value,
            // including unspecified, leads to portrait.
            if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                    || info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                // respectManifest is false here because the manifest has just been read, and
                // passing true would always bail out on a locked activity.
                setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
            } else {
                setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
            }
        } catch (NameNotFoundException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
        }
    }

    /**
     * Gets the marketing version indicated in the app's AndroidManifest.xml file.
     * @return The marketing version indicated in the app's AndroidManifest.xml file. I.e., the
     * value of the android:versionName attribute.
     */
    public String getMarketingVersion() {
        String version = "";
        try {
            int flags = 0;
            PackageInfo packageInfo = MainApplication.getAppContext().getPackageManager()
                                        .getPackageInfo(MainApplication.getAppContext().getPackageName(), flags);
            version = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            // On failure this returns an empty string; versionName itself may still be null if the
            // manifest does not define one.
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }
        return version;
    }

    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    /**
     * Gets our internal client version. General format is: <project version>.<build number>.<git hash>
     * 
     * @return the client version or empty string if a property is missing.
     */
    public String getClientVersion() {
        String projectVersion = readVersionProperty("project.version");
        String buildNumber = readVersionProperty("build.number");
        String gitHash = readVersionProperty("git.hash");
        // If any part is missing or unsubstituted, the whole version string is empty rather than
        // partial.
        if(projectVersion.isEmpty() || buildNumber.isEmpty() || gitHash.isEmpty()) return "";
        return projectVersion +'.'+ buildNumber +'.'+ gitHash;
    }

    private String readVersionProperty( String property ) {
        if(_versionProperties == null) {
            Properties properties = new Properties();
            try {
                // The stream is never closed after loading.
                InputStream is = _resources.openRawResource(R.raw.version);
                properties.load(is);
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to load properties from version.properties");
                // Returns an empty value when the load fails and leaves the cache unset, so the next
                // call retries.
                return "";
            }
            _versionProperties = properties;
        }
        // this is to ignore lines like "project.version=${project.version}"
        String value = _versionProperties.getProperty(property, "");
        // A value still in the "${...}" placeholder form was never substituted at build time and
        // counts as missing.
        if( value.startsWith("${")) {
            value = "";
        }
        return value;
    }

    /**
     * Get the usable screen dimensions. The usable screen dimensions are determined as the
     * result of {@link android.view.Display#getMetrics(android.util.DisplayMetrics)},
     * specifically the value of {@link android.util.DisplayMetrics#widthPixels widthPixels} and
     * {@link android.util.DisplayMetrics#heightPixels heightPixels}.
     *
     * @see #getPortraitDisplaySpace
     * @see #getLandscapeDisplaySpace
     *
     * @return the usable screen space dimensions, including width and height (in pixels).
     */
    public Dimension getUsableScreenDimensions() {
        WindowManager windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics excludes system decorations such as the navigation bar, so this can be
        // smaller than the physical screen.
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Dimension(width, height);
    }

    /**
     * Gets the display space when the usable screen space is configured for portrait orientation.
     *
     * When the display orientation is {@link com.elretor.zombie.model.Orientation#PORTRAIT}, the return
     * value is {@link #getUsableScreenDimensions()}, which is also remembered. Otherwise the
     * remembered value is returned or, if there is none, the usable dimensions with width and
     * height swapped.
     *
     * @return The height and width of the available space for the screen, when configured for
     * portrait mode (width < height).
     */
    public Dimension getPortraitDisplaySpace() {
        Dimension space = getUsableScreenDimensions();
        // The portrait size is remembered only while in portrait. Swapping width and height from
        // landscape is only an estimate, because system bars differ between orientations.
        if ( getCurrentOrientation() == Orientation.PORTRAIT ) {
            _portraitDisplaySpace = space;
        } else {
            space = (_portraitDisplaySpace != null) ? _portraitDisplaySpace :
                new Dimension(space.height, space.width);
        }
        return space;
    }

    /**
     * Gets the display space when the usable screen space is configured for landscape orientation.
     *
     * @see #getPortraitDisplaySpace
     * @return The height and width of the available space for the screen, when configured for
     * landscape mode (width > height).
     */
    public Dimension getLandscapeDisplaySpace() {
        Dimension space = getUsableScreenDimensions();
        if ( getCurrentOrientation() == Orientation.LANDSCAPE ) {
            _landscapeDisplaySpace = space;
        } else {

            // Same rules as getPortraitDisplaySpace, with the two orientations reversed.
            space = (_landscapeDisplaySpace != null) ? _landscapeDisplaySpace :
                new Dimension(space.height, space.width);
        }
        return space;
    }

    /** The maximum number of megabytes that the app can use in memory. */
    public int getMaxMemory() {
        // the smaller of the runtime's maximum heap size and the large memory class, in megabytes
        int graphicsPipelineCap = (int) ((Runtime.getRuntime().maxMemory() / 1024) / 1024);
        // Result in megabytes. For example, a 256 MB heap and a large memory class of 512 give
        // 256; Math.max keeps the value from going negative.
        return Math.max(0,Math.min(((ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass(), graphicsPipelineCap));
    }

    /** The current number of bytes being managed */
    public int getCurrentMemoryUsage() {
        // Counts only Java heap in use, not native allocations. The cast to int overflows above
        // about 2 GB.
        return (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    /**
     * Get whether we're running on the primary (legacy) Android user.
     *
     * We gracefully fail to being on the primary user if we're on an Android version before we
     * had multiple users, if for some reason the user manager service is unavailable, or if the
     * current user is the primary.
     *
     * @return true if we're on the primary user, otherwise false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isPrimaryUser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager userManager = (UserManager)MainApplication.getAppContext()
                    .getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                long serialNumber = userManager.getSerialNumberForUser(Process.myUserHandle());
                // Serial number 0 marks the primary user; the method falls back to true when the
                // service is missing or on older platforms.
                return (serialNumber == 0L);
            }
        }
        return true;
    }

    public String getEnv(String env) {
        return System.getenv(env);
    }

    /**
     * Gets whether or not the device supports a soft navigation bar
     *
     * @return true if the device has neither a hardware back key nor a hardware home key
     */
    public boolean hasSoftNavigationBar() {
        // for now, assume that a soft navigation bar exists if there aren't hard back and home keys
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        // A device with either hardware key is assumed to have no soft bar.
        boolean hasSoftNavigationBar = !(hasBackKey || hasHomeKey);

        return hasSoftNavigationBar;
    }

    /**
     * Gets the height of the soft navigation bar
     *
     * @return the height in pixels, or 0 if the system doesn't define it
     */
    public int getSoftNavigationBarHeight() {
        Resources r = MainApplication.getAppContext().getResources();
        int resourceId = r.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, so the method returns 0.
        return resourceId > 0 ? r.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Checks to see if the device is in immersive mode (available in KitKat+)
     *
     * @return true if immersive mode is assumed to be enabled
     */
    public boolean isImmersiveModeEnabled() {
        // for now, assume that immersive mode is when there's a soft navigation bar AND
        // we're running on a device that supports it
        return hasSoftNavigationBar() && Build.VERSION.SDK_INT >= 19;
    }
        
        
    /**
     * Each profile's ceiling is in megabytes; HIGH has no upper limit.
     */
    public enum MemoryProfile {
        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }
    
}
