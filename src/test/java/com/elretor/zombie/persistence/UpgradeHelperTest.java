/*
 * Builds an on-disk database in the shape a version 1 install left behind, restarts the app so
 * that its helper upgrades the schema, and checks that the library still lists both folios with
 * the values the upgrade fills in. The folio and section tables come from the current ORMLite
 * create statements, with later columns cut out by a regex; the article table is written by hand
 * from ARTICLE_V1. Three rows are inserted, the user version is set to 1 and the database is
 * closed before TestSupport.restart() reopens it.
 */
package com.elretor.zombie.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elretor.zombie.TestSupport;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Section;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A library stored by an older version (database version 1) is upgraded and still listed. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest
{
    /** The version 1 article table: the columns UpgradeHelper's version 2 step copies, keyed by id. */
    private static final String ARTICLE_V1 = "articleScrollPosition orientations title description author kicker hasPhoto"
            + " hasVideo hasAudio hasSlideshow isAdvertisement hideFromToc portraitPages landscapePages portraitSmoothScrolling"
            + " landscapeSmoothScrolling targetDimensions formatVersion targetViewerVersion portraitThumbnail landscapeThumbnail"
            + " tocThumbnail lastUpdated alwaysDisplayOverlays enableZooming collectionData index id folioId section downloadSize"
            + " uncompressedSize md5 downloadPriority currentServerVersion installedVersion isInstalled"
            + " currentStateChangingOperation tempFile localStorageId localRoot";

    @Test
    public void versionOneLibraryIsUpgraded() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting any database left by earlier tests makes the file built here the one the app
        // opens.
        context.deleteDatabase("com.elretor.zombie.db");
        File file = context.getDatabasePath("com.elretor.zombie.db");
        // openOrCreateDatabase needs the databases directory to exist.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        AndroidConnectionSource source = new AndroidConnectionSource(db);
        // folio and section as today, without the columns the later versions added
        for (Class<?> table : Arrays.asList(Folio.class, Section.class))
        {
            for (String sql : TableUtils.getCreateTableStatements(source, table))
            {
                // Each removed column appears as "`name` TYPE , " in the generated SQL, and the
                // regex deletes that whole fragment. It matches only columns followed by a comma.
                db.execSQL(sql.replaceAll("`(isInstantViewable|storeDescription|downloadEntitlementType|priceAmountMicros"
                        + "|priceCurrencyCode|shouldPersist|volumeId)` \\w+ , ", ""));
            }
        }
        // Joining the names yields "CREATE TABLE `article` (`articleScrollPosition` ,
        // `orientations` , … , `localRoot` , PRIMARY KEY (`id`) )", with no declared column types.
        db.execSQL("CREATE TABLE `article` (`" + ARTICLE_V1.replace(" ", "` , `") + "` , PRIMARY KEY (`id`) )");
        // F1 is free and installed at version 2, while F2 is paid and not installed; the section
        // and article rows point at F1 by its local storage id.
        db.execSQL("INSERT INTO `folio` (`localStorageId`, `id`, `isFree`, `installedVersion`, `isInstalled`)"
                + " VALUES ('F1', 'old-free', 1, 2, 1), ('F2', 'old-paid', 0, -1, 0)");
        db.execSQL("INSERT INTO `section` (`localStorageId`, `name`, `folioId`, `installedVersion`) VALUES ('S1', 'main', 'F1', 2)");
        db.execSQL("INSERT INTO `article` (`localStorageId`, `id`, `folioId`, `section`, `index`, `title`, `installedVersion`,"
                + " `isInstalled`) VALUES ('A1', 'cover', 'F1', 'S1', 0, 'Cover', 2, 1)");
        // Setting SQLite's user version to 1 is what makes the helper run its upgrade steps from
        // version 1.
        db.setVersion(1);
        db.close();

        TestSupport.restart();
        LibraryModel library = TestSupport.get(LibraryModel.class);
        assertEquals(new HashSet<String>(Arrays.asList("old-free", "old-paid")), library.getFolios().keySet());
        Folio installed = library.getFolios().get("old-free");
        // The upgrade gives the installed free folio the entitlement type "free" and the volume
        // "internal"; the uninstalled paid folio keeps a null entitlement type.
        assertEquals("free", installed.getDownloadEntitlementType());
        assertEquals("internal", installed.getVolumeId());
        assertNull(library.getFolios().get("old-paid").getDownloadEntitlementType());
        Article cover = installed.getArticles().get(0);
        assertEquals("Cover", cover.getTitle());
        // The article's title and installed state survive the upgrade, and the installed article
        // is marked to persist.
        assertTrue(cover.isInstalled() && cover.shouldPersist());
        // queryForId finds the row by its local storage id, so after the upgrade the article table
        // is keyed by localStorageId and no longer by id as in version 1.
        assertEquals("A1", Article.getDao().queryForId("A1").getLocalStorageId());
    }
}
