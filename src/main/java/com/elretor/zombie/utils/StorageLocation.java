/*
 * Represents one storage root, identified by a directory and a volume id, with lazily read
 * capacity. The file-based constructor injects itself and ensures the directory exists. The app's
 * external files directory is marked internal with the id "internal". Any other directory reuses
 * the id stored in its .volumeid file, or writes a new random UUID there, and gets a .nomedia
 * marker. The second constructor records only an id and a size. Equality and hashing use the file
 * and the volume id together.
 */
package com.elretor.zombie.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

public class StorageLocation {
    private final File _file;
    private String _volumeId = null;
    private Long _totalBytes = null;
    private final boolean _isInternal;

    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;

    StorageLocation(File file) throws IOException {
        // Injection must come first because _fileUtils is used throughout the rest of the
        // constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (file == null) {
            throw new NullPointerException("file must not be null");
        }
        _file = file;

        // Only a directory equal to getExternalFilesDir(null) counts as internal. Every other
        // directory gets the marker-file handling below.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));
        _fileUtils.ensureDirExists(_file);

        if (!_isInternal) {
            File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
            boolean readVolumeId = volumeIdFile.exists();

            // A missing, empty or unreadable .volumeid leads to a fresh UUID being written. An id
            // that is read successfully persists across runs, so the same directory keeps the same
            // identity.
            if (readVolumeId) {
                try {
                    String volumeId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    if (volumeId != null) {
                        _volumeId = volumeId;
                    } else {
                        readVolumeId = false;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    readVolumeId = false;
                }
            }

            if (!readVolumeId) {
                String volumeId = UUID.randomUUID().toString();

                try {
                    _fileUtils.write(volumeId.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = volumeId;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // A write failure is logged and rethrown; StorageLocationFactory turns it into
                    // a null result.
                    throw e;
                }
            }

            // The empty .nomedia marker is created only if it is absent, and a failure to create
            // it aborts construction.
            File noMediaFile = _fileUtils.createFile(_file, ".nomedia");

            if (!noMediaFile.exists()) {
                try {
                    _fileUtils.touch(noMediaFile);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        } else {
            _volumeId = "internal";
        }
    }

    /**
     * A location built this way has no file. getTotalBytes returns the given size, getFreeBytes
     * returns 0, and equality depends on the volume id alone.
     */
    StorageLocation(String volumeId, long totalBytes) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId() {
        return _volumeId;
    }

    public long getTotalBytes() {
        // Total capacity is read from the file once and cached. Free space is read fresh on every
        // call because it changes.
        if (_totalBytes == null) {
            _totalBytes = _file == null ? 0 : _file.getTotalSpace();
        }

        return (long)_totalBytes;
    }

    public long getFreeBytes() {
        return _file == null ? 0 : _file.getUsableSpace();
    }

    public File getFile() {
        return _file;
    }

    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal locations hash alike.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof StorageLocation) {
            StorageLocation that = (StorageLocation)obj;
            result = Objects.equal(_file, that._file) && Objects.equal(_volumeId, that._volumeId);
        }

        return result;
   }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("file", _file)
                .add("volumedId", _volumeId)
                .toString();
    }
}
