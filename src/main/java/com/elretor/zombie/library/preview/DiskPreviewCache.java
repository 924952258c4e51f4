/*
 * Serves previews from JPEG files on disk, with a database table recording which file belongs to
 * which preview. Every lookup goes through findCurrent, which compares the record's version with
 * the folio's current preview version for that orientation, so a preview changed on the folio
 * simply misses until it is cached again. cachePreview writes the new file before it touches the
 * record, and deletes the old file only after the record is saved. trimCache drops the rows of
 * folios no longer wanted and removes their files on the background executor. RecordManager holds
 * every table access under one lock and builds the table lazily.
 */
package com.elretor.zombie.library.preview;

import android.graphics.Bitmap;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.persistence.ApplicationOpenHelper;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The disk preview cache: one image file per preview in the given folder, and one
 * {@link FolioPreviewRecord} per file, keyed like the memory cache by folio, orientation, width
 * and height, and holding the preview version the file was made from.
 */
class DiskPreviewCache implements PreviewCache {

    private final File _cacheDir;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    DiskPreviewCache(File cacheDir, RecordManager recordManager, FileUtils fileUtils,
                     StreamFactory streamFactory, BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        _cacheDir = cacheDir;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    /**
     * Any orientation other than PORTRAIT reads the landscape version.
     */
    private static int versionOf(PreviewDescriptor descriptor) {
        return descriptor.orientation == Orientation.PORTRAIT
                ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();
    }

    /**
     * The record of a usable file for this descriptor, or null: a record of another preview
     * version, or whose file is gone, does not count.
     */
    private FolioPreviewRecord findCurrent(PreviewDescriptor descriptor) {
        FolioPreviewRecord record = _recordManager.find(descriptor);
        // Example: a record saved at version 3 after the folio's portrait preview moved to 4
        // returns null, so getPreview misses and isCached is false until a new cachePreview writes
        // version 4.
        if (record == null || record.version != versionOf(descriptor)
                || record.cachedImageFile == null || !record.cachedImageFile.exists()) {
            return null;
        }
        return record;
    }

    /**
     * Decodes the cached file; the caller owns the returned reference. Null on a miss.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        FolioPreviewRecord record = findCurrent(descriptor);
        if (record == null) {
            return null;
        }
        // Thread.interrupted clears the flag; it is checked here so an interrupted caller skips
        // the decode, the costly step.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return _bitmapFactory.decodeFile(record.cachedImageFile.getAbsolutePath());
    }

    /**
     * Writes the bitmap to a new file and points the record at it; the file it replaces is
     * deleted. The caller's reference is left as it is.
     */
    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        Bitmap image = bitmap.getBitmap();
        if (image == null) {
            return false;
        }
        File file = null;
        try {
            // Called on every write because the folder can be gone since the last one.
            _fileUtils.ensureDirExists(_cacheDir);
            // Each call gets a new file name, so the file the record points at is never rewritten
            // in place and stays whole until the record moves off it.
            file = _fileUtils.createTempFile("preview", ".jpg", _cacheDir);
            OutputStream out = _streamFactory.createFileOutputStream(file, false);
            try {
                // A false from compress becomes an IOException, which sends control to the catch
                // that deletes this new file.
                if (!image.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("Could not encode the preview");
                }
            } finally {
                // Closed even when encoding fails, before the catch below tries to delete the
                // file.
                out.close();
            }

            // An existing row for this key is reused rather than a second one added, which keeps
            // find's first match the only one.
            FolioPreviewRecord record = _recordManager.find(descriptor);
            File oldFile = null;
            if (record == null) {
                record = new FolioPreviewRecord();
                record.folioId = descriptor.folio.getId();
                record.orientation = descriptor.orientation;
                record.width = descriptor.dimensions.width;
                record.height = descriptor.dimensions.height;
            } else {
                oldFile = record.cachedImageFile;
            }
            // The version is taken from the folio when the file is written, so findCurrent rejects
            // the file once the folio moves to a newer preview.
            record.version = versionOf(descriptor);
            record.cachedImageFile = file;
            _recordManager.save(record);
            // Old file is deleted only after save succeeds; if save throws, the old record and its
            // file remain as they were.
            if (oldFile != null && !oldFile.equals(file)) {
                oldFile.delete();
            }
            return true;
        } catch (IOException | SQLException e) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Could not cache [%s] on disk", descriptor);
            if (file != null) {
                file.delete();
            }
            return false;
        }
    }

    @Override
    public boolean isCached(PreviewDescriptor descriptor) {
        return findCurrent(descriptor) != null;
    }

    /**
     * Removes the records of folios not kept; their files are deleted in the background.
     */
    @Override
    public synchronized void trimCache(Collection<Folio> keepFolios) throws InterruptedException {
        Set<String> idsToKeep = new HashSet<String>(keepFolios.size());
        for (Folio folio : keepFolios) {
            idsToKeep.add(folio.getId());
        }
        final List<FolioPreviewRecord> toRemove = new ArrayList<FolioPreviewRecord>();
        for (FolioPreviewRecord record : _recordManager.findAll()) {
            if (!idsToKeep.contains(record.folioId)) {
                toRemove.add(record);
            }
        }
        // Checked after the scan and before any deletion, so an interrupted trim changes nothing.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // If the rows could not be deleted the files are kept, since those rows still point at
        // them.
        if (toRemove.isEmpty() || !_recordManager.delete(toRemove)) {
            return;
        }
        // The rows are already gone, so findCurrent cannot hand out a file this task is deleting.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                for (FolioPreviewRecord record : toRemove) {
                    if (record.cachedImageFile != null) {
                        record.cachedImageFile.delete();
                    }
                }
            }
        });
    }

    /**
     * Keeps the {@link FolioPreviewRecord} table. The DAO, and the table, are made on first use,
     * off the thread that builds the cache. Failures are logged and read as "no record".
     */
    static class RecordManager {
        private final ApplicationOpenHelper _helper;
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * Synchronized on the manager like its other methods, so only one caller creates the table
         * and the DAO.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
                _dao = _helper.getDao(FolioPreviewRecord.class);
            }
            return _dao;
        }

        synchronized FolioPreviewRecord find(PreviewDescriptor descriptor) {
            Map<String, Object> key = new HashMap<String, Object>();
            key.put("folioId", descriptor.folio.getId());
            key.put("orientation", descriptor.orientation);
            key.put("width", descriptor.dimensions.width);
            key.put("height", descriptor.dimensions.height);
            try {
                // Only the first match is used.
                List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(key);
                return records.isEmpty() ? null : records.get(0);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Could not read the preview record of [%s]", descriptor);
                return null;
            }
        }

        synchronized List<FolioPreviewRecord> findAll() {
            try {
                return getDao().queryForAll();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Could not read the preview records");
                // An empty list on failure makes trimCache remove nothing.
                return new ArrayList<FolioPreviewRecord>();
            }
        }

        synchronized void save(FolioPreviewRecord record) throws SQLException {
            getDao().createOrUpdate(record);
        }

        synchronized boolean delete(Collection<FolioPreviewRecord> records) {
            try {
                getDao().delete(records);
                return true;
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Could not delete preview records");
                return false;
            }
        }
    }
}
