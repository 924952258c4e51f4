/*
 * Carries stored app data across app updates. upgradeViewer compares the viewer version saved in
 * the UpgradePrefs preferences with the running one, queues entitlement calls for older installs
 * and saves the new version. It also schedules one-time file cleanups on the background executor,
 * each guarded by a done flag in the same preferences. upgradeDatabase applies cumulative schema
 * steps to a SQLite database and, when a marker asset is present, drops the content tables if the
 * database is older than version 7. Both methods read the same marker file from the library assets
 * folder.
 */
package com.elretor.zombie.persistence;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.SharedPreferencesFactory;
import com.elretor.zombie.utils.Version;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper {

    @Inject FileUtils _fileUtils;
    @Inject BackgroundExecutor _backgroundExecutor;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject EntitlementService _entitlementService;
    
    public void upgradeViewer() {
	Version currentVersion = MainApplication.VIEWER_VERSION;
	// The stored value defaults to 0.0.0 when nothing was saved, which is how a first run is told
	// apart below.
	Version oldVersion = getOldVersion();
	
	cleanUpLegacyViewerFoliosIfNeeded();

	boolean shouldCleanData = false;
	
	try 
	{
	    // The marker file cleanDataOnFirstUpgrade in the library assets folder turns on the full
	    // data wipe. If listing the assets fails, the flag stays false and nothing is wiped.
	    shouldCleanData = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
	} 
	catch (IOException e) { }
	
	if (shouldCleanData)
	{
		cleanUpAbrilFoliosIfNeeded();
	}
	
	if (! oldVersion.equals(currentVersion)) {
	    // A 0.0.0 version with no saved entitlement ticket is treated as a new install, so only
	    // the version is saved. A ticket with no stored version still takes the upgrade path.
	    if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
	    	setCurrentVersion();
	    } else {
		// Both checks compare the stored version. A stored version below 31.3 queues both calls,
		// and one at 31.3 or above but below 31.4 queues only authentication.
		if (oldVersion.compareTo(new Version(31, 3)) < 0) {
		    _entitlementService.queueReregisterDevice();
		}
		if (oldVersion.compareTo(new Version(31, 4)) < 0) {
		    _entitlementService.queueAuthenticate();
		}
	    	setCurrentVersion();
	    }
	}
    }

    /**
     * Steps are cumulative: each block runs when the old version is below its number. Upgrading
     * from 1 runs every block for 2 through 7 in order, and upgrading from 5 runs only those for 6
     * and 7. Each table is checked before it is changed, since a database may lack any of them.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
	if (oldVersion < 2)
	{
		// Upgrade Part download fields
		if (tableExists(db, "article"))
		{
			// SQLite's ALTER TABLE cannot add a primary key, so the table is rebuilt with
			// localStorageId as its key: create a copy, fill it, drop the old table, then rename
			// the copy. SELECT * copies by column position, so the old table must have these
			// columns in this order.
			db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
			db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
			db.execSQL("DROP TABLE `article`;");
			db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
		}
		
		if (tableExists(db, "otherfoliopart"))
		{
			db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
			db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
			db.execSQL("DROP TABLE `otherfoliopart`;");
			db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
		}
		
		db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
	}
	
	if (oldVersion < 3)
	{
		// Added isInstantViewable and storeDescription to folio
		if (tableExists(db, "folio"))
		{
			db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
			db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
		}
	}
	
	if (oldVersion < 4)
	{
		// Added IsTrustedContent column to article table, converted is free for entitlement records
		if (tableExists(db, "article"))
		{
			db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
		}
		
		if (tableExists(db, "folio"))
		{
			db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
			// Only installed rows (installedVersion above -1) are set. An isFree of 1 gives
			// 'free', 0 copies entitlementType, and any other value gives NULL because the CASE
			// has no ELSE.
			db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
		}
	}
	
	if (oldVersion < 5)
	{
		if (tableExists(db, "folio"))
		{
			db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
			db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
		}
	}
	
	if (oldVersion < 6)
	{
		if (tableExists(db, "folio"))
		{
			db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
			db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
			db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
			// Folios that are not installed lose their local root, and installed ones are marked
			// as stored on the internal volume. Every existing row is set to persist.
			db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
			db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
		}
		
		if (tableExists(db, "article"))
		{
			db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
			db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
			db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
		}
		
		if (tableExists(db, "section"))
		{
			db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
			db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
			db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
		}

		if (tableExists(db, "otherfoliopart"))
		{
			db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
			db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
			db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
		}
	}

	boolean shouldCleanData = false;
	
	try 
	{
	    // Same marker-file check as in upgradeViewer.
	    shouldCleanData = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
	} 
	catch (IOException e) { }
	
	if (oldVersion < 7)
	{
		if (shouldCleanData)
		{
			// Drops happen only when coming from below version 7. IF EXISTS keeps this from
			// failing on tables that were never created.
			db.execSQL("DROP TABLE IF EXISTS `folio`;");
			db.execSQL("DROP TABLE IF EXISTS `article`;");
			db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
			db.execSQL("DROP TABLE IF EXISTS `section`;");

			db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
			db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
			
			db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
			db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
			db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");

			db.execSQL("DROP TABLE IF EXISTS `subscription`;");
			db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
		}
	}
	
	
    }

    private boolean oldPreferencesFound() {
	SharedPreferences entitlementPreferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0);
	// A saved entitlement ticket shows the app has run before, even when no viewer version was
	// stored.
	return null != entitlementPreferences.getString("entitlementTicket", null);
    }
    
    private Version getOldVersion() {
	SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
	return Version.fromString(sharedPreferences.getString("oldViewerVersion", "0.0.0"));
    }

    private void setCurrentVersion() {
	SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
	final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
	sharedPreferencesEditor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
	sharedPreferencesEditor.apply();
    }
    
    private boolean tableExists(SQLiteDatabase db, String tableName)
    {
	boolean tableFound = true;
	// Looks the name up in sqlite_master. Any returned row means the name is present, and a null
	// cursor counts as absent. The cursor is closed on both branches.
	Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{ tableName });
	
	if (cursor != null)
	{
		if (cursor.getCount() > 0)
		{
			cursor.close();
		} 
		else 
		{
			tableFound = false;
			cursor.close(); 
		}
	} 
	else
	{
	    tableFound = false;
	}
	
	return tableFound;
    }
    
    /**
     * Deletes only the .library, .previews and .temp folders under the external files directory,
     * and only where each one exists as a directory.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable()
    {
	@Override
	public void run()
	{
	    SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
	    File parentFolder = MainApplication.getAppContext().getExternalFilesDir(null);
		
	    String[] legacyFolders = {".library",".previews",".temp"};
	    for (int i=0; i < legacyFolders.length; i++)
	    {
		String s = legacyFolders[i];
		File folder = _fileUtils.createFile(parentFolder, s);
		// if the relevant legacy folder exists
		if (folder.exists() && folder.isDirectory())
		{
		    // ... delete it!
		    _fileUtils.recursiveDelete(folder, null);
		}
	    }
	
	    final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
	    // The done flag is written after the deletions, so a run cut short is repeated on a later
	    // launch.
	    sharedPreferencesEditor.putBoolean("cleanUpLegacyFoliosDone", true);
	    sharedPreferencesEditor.apply();  
	}
    };
	
	/**
	 * Deletes everything in the external files directory and in the cache directory, then records
	 * that this was done.
	 */
	protected Runnable _cleanUpAbrilFolios = new Runnable(){
	@Override
	public void run()
	{
	    SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
	    
	    File filesDir = MainApplication.getAppContext().getExternalFilesDir(null);
	    File cacheDir = MainApplication.getAppContext().getCacheDir();	    
		
	    _fileUtils.recursiveDelete(filesDir, null);
	    _fileUtils.recursiveDelete(cacheDir, null);
		
	    final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
	    sharedPreferencesEditor.putBoolean("cleanUpAbrilFoliosDone", true);
	    sharedPreferencesEditor.apply();  
	}
    };

	/**
	 * The task runs on the background executor, so the caller does not wait for the deletion.
	 * Because the flag is set only when the task ends, a call made before then queues the task
	 * again.
	 */
	protected void cleanUpLegacyViewerFoliosIfNeeded()
	{
		SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		
		Boolean cleanUpLegacyFoliosDone = sharedPreferences.getBoolean("cleanUpLegacyFoliosDone", false);
		
		if (!cleanUpLegacyFoliosDone)
		{
		    _backgroundExecutor.execute(_cleanUpLegacyFolios);
		}
	}
	
	/**
	 * upgradeViewer calls this only when the marker asset exists, and the done flag keeps the wipe
	 * from running a second time once it has finished.
	 */
	protected void cleanUpAbrilFoliosIfNeeded()
	{
	    SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		
	    Boolean cleanUpAbrilFoliosDone = sharedPreferences.getBoolean("cleanUpAbrilFoliosDone", false);
	    
	    if (!cleanUpAbrilFoliosDone)
	    {
		_backgroundExecutor.execute(_cleanUpAbrilFolios);
	}
   }
}
