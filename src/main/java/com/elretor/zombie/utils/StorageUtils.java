/*
 * Tracks the storage locations the app can write to and which one is selected. The selected volume
 * id and capacity are persisted in the "StoragePrefs" preferences and cached in fields. Each
 * activity resume registers a receiver for media broadcasts and rebuilds the location list, and
 * each pause unregisters it. Every rebuild, and every change to the stored selected id, dispatches
 * the storage-changed signal.
 */
package com.elretor.zombie.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance holds the cached list, the selection caches and the receiver registration.
 */
@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Null until the first getLocations or refresh; after that the same list object is cleared and
     * refilled in place.
     */
    private List<StorageLocation> _locations = null;

    @Inject
    StorageLocationFactory _storageLocationFactory;

    @Inject
    FileUtils _fileUtils;

    /**
     * Read in a field initializer, so it is set before the constructor body runs.
     */
    Context _context = MainApplication.getAppContext();

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Null means the stored value has not been read yet; the getter loads it lazily.
     */
    private String _selectedId = null;

    private Long _selectedCapacity = null;

    private SharedPreferences _sharedPreferences = null;

    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory,
                        BackgroundExecutor backgroundExecutor,
                        SignalFactory signalFactory,
                        ActivityLifecycleService activityLifecycleService)
    {
        // The handler fields are declared further down, but field initializers run before the
        // constructor body, so they are already non-null here.
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        _storageChangedSignal = signalFactory.createSignal();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key.equals("selectedStorageId"))
        {
            // Listeners to the signal receive null as the Void payload.
            _storageChangedSignal.dispatch(null);
        }
    }

    private BroadcastReceiver _storageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s",
                    intent.getAction(), intent.getData());

            // Any matching media broadcast rebuilds the whole list rather than patching one entry.
            refreshLocations();
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity data)
        {
            monitorStorage();
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity data)
        {
            stopMonitoringStorage();
        }
    };

    public Signal<Void> getStorageChangedSignal()
    {
        return _storageChangedSignal;
    }

    public void setSelectedLocationVolumeId(String volumeId)
    {
        // When the cache is null the value is always written, even if it matches. Setting "sd1"
        // twice writes once, but setting null twice removes the key twice, and the next get falls
        // back to "internal".
        if (_selectedId == null || !_selectedId.equals(volumeId))
        {
            _selectedId = volumeId;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (volumeId != null)
            {
                editor.putString("selectedStorageId", volumeId);
            }
            else
            {
                editor.remove("selectedStorageId");
            }
            // apply writes asynchronously. The resulting preference change reaches
            // onSharedPreferenceChanged, which dispatches the signal.
            editor.apply();
        }
    }

    public String getSelectedLocationVolumeId()
    {
        if (_selectedId == null)
        {
            // Falls back to "internal" when no id has been stored.
            _selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
        }
        return _selectedId;
    }

    public void setSelectedLocationCapacity(Long capacity)
    {
        if (_selectedCapacity == null || !_selectedCapacity.equals(capacity))
        {
            _selectedCapacity = capacity;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (capacity != null)
            {
                editor.putLong("selectedStorageCapacity", capacity);
            }
            else
            {
                editor.remove("selectedStorageCapacity");
            }
            editor.apply();
        }
    }

    public long getSelectedLocationCapacity()
    {
        if (_selectedCapacity == null)
        {
            // Falls back to 0 when nothing is stored; the next line unboxes the cached Long.
            _selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0);
        }
        return _selectedCapacity;
    }

    /**
     * Returns the live list, so a later refresh changes what existing callers see.
     */
    public synchronized List<StorageLocation> getLocations()
    {
        if (_locations == null)
        {
            refreshLocations();
        }
        return _locations;
    }

    public synchronized StorageLocation getLocation(String volumeId)
    {
        for (StorageLocation location : getLocations())
        {
            // Objects.equal also matches a null id against a location whose id is null. The first
            // match wins.
            if (Objects.equal(location.getVolumeId(), volumeId))
            {
                return location;
            }
        }

        return null;
    }

    /**
     * Returns the application's files directory on each secondary storage volume,
     * or null for a volume where it is not usable.
     */
    public List<File> getExternalStorageDirs()
    {
        // The result has one entry per path, in order, with null for any unusable directory. For
        // example, SECONDARY_STORAGE "/a:/b" plus EXTERNAL_STORAGE2 "/c" gives three entries.
        List<String> paths = new ArrayList<String>();
        List<File> files = new ArrayList<File>();

        String rawSecondaryStorage = _deviceUtils.getEnv("SECONDARY_STORAGE");

        if (!Strings.isNullOrEmpty(rawSecondaryStorage))
        {
            paths.addAll(Arrays.asList(rawSecondaryStorage.split(File.pathSeparator)));
        }

        String rawExternalStorageB = _deviceUtils.getEnv("EXTERNAL_STORAGE2");

        if (!Strings.isNullOrEmpty(rawExternalStorageB))
        {
            paths.add(rawExternalStorageB);
        }

        for (String path : paths)
        {
            File sharedDir = _fileUtils.createFile(path);
            File androidDir = _fileUtils.buildPath(sharedDir, "Android", "data", _deviceUtils.getApplicationId(), "files");

            androidDir = _fileUtils.ensureDirExists(androidDir);

            // Directories for a non-primary user, and directories that cannot be written, stay in
            // the list as null.
            if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(androidDir))
            {
                files.add(androidDir);
            }
            else
            {
                files.add(null);
            }
        }

        return files;
    }

    private void monitorStorage()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file data URI, and a filter without a matching data scheme
        // would not receive intents that have data.
        intentFilter.addDataScheme("file");

        _context.registerReceiver(_storageReceiver, intentFilter);

        // Always refresh the list of locations on resume
        refreshLocations();
    }

    private void stopMonitoringStorage()
    {
        try
        {
            // Throws if the receiver is not currently registered
            _context.unregisterReceiver(_storageReceiver);
        }
        catch (IllegalArgumentException e)
        {

        }
    }

    /**
     * getLocation is reentrant on this lock and sees a non-null list, so it does not call back
     * into this method. The selected location is added last, and only when no discovered location
     * matches its id. It is built from the persisted id and capacity.
     */
    private synchronized void refreshLocations()
    {
        if (_locations == null)
        {
            _locations = new ArrayList<StorageLocation>();
        }

        _locations.clear();

        // Add the application-specific directory
        File appExternalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (appExternalFilesDir != null)
        {
            _locations.add(_storageLocationFactory.createStorageLocation(appExternalFilesDir));
        }

        // Add the usable directories on secondary storage volumes
        for (File dir : getExternalStorageDirs())
        {
            if (dir != null)
            {
                StorageLocation sl = _storageLocationFactory.createStorageLocation(dir);
                // The factory may reject a directory; a null result is skipped.
                if (sl != null)
                {
                    _locations.add(sl);
                }
            }
        }

        // If the selected location isn't in the list, add it
        String selectedId = getSelectedLocationVolumeId();
        if (getLocation(selectedId) == null)
        {
            _locations.add(_storageLocationFactory.createStorageLocation(selectedId, getSelectedLocationCapacity()));
        }

        // Fires after every rebuild, including the lazy first one triggered by getLocations.
        _storageChangedSignal.dispatch(null);
    }
}
