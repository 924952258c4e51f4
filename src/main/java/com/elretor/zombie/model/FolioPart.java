package com.elretor.zombie.model;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.model.vo.ArticleInstallationDescriptor;
import com.elretor.zombie.model.vo.DownloadPriority;
import com.elretor.zombie.utils.ModificationKey;
import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A downloadable piece of a folio (an article or another part), kept in one section of one folio.
 * Its files live in a directory under the folio's root.
 *
 * @param <T> the concrete part type
 */
public abstract class FolioPart<T> extends ContentImpl<T> {

    /**
     * The server id of the part; also its key in the section's parts map.
     */
    @DatabaseField(columnName = "id")
    protected String _id;

    /**
     * Set once getFolio has tried the full load. Until then _folio may be an id-only row. It also
     * serves as the lock guarding _folio.
     */
    private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /** Id-only until {@link #getFolio()} loads the full row. */
    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio;

    /**
     * Set once getSection has tried the full load. Until then _section may be an id-only row. It
     * also serves as the lock guarding _section.
     */
    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    /** Id-only until {@link #getSection()} loads the full row. */
    @DatabaseField(columnName = "section", foreign = true)
    protected Section _section;

    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize;

    @DatabaseField(columnName = "uncompressedSize")
    protected long _uncompressedSize;

    @DatabaseField(columnName = "md5")
    protected String _md5;

    @DatabaseField(columnName = "downloadPriority")
    protected DownloadPriority _downloadPriority = DownloadPriority.LOW;

    FolioPart() {
    }

    /**
     * A new part of the given folio. An installation descriptor's install state and storage id are
     * taken over where set.
     */
    FolioPart(ArticleDescriptor descriptor, Folio folio) {
        super(NEW_INSTANCE);
        _folio = folio;
        // The folio passed in is a full object and the section starts null, so neither getter
        // should query the database.
        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
        _id = descriptor.id;
        // No change list here, so a new part records no PropertyChange.
        copyPartFields(descriptor, null);
        if (descriptor instanceof ArticleInstallationDescriptor) {
            ArticleInstallationDescriptor installation = (ArticleInstallationDescriptor) descriptor;
            if (installation.localStorageId != null)
                _localStorageId = installation.localStorageId;
            if (installation.isInstalled != null)
                _isInstalled = installation.isInstalled;
            if (installation.installedVersion != null)
                _installedVersion = installation.installedVersion;
        }
        if (descriptor.root != null)
            _root = descriptor.root;
    }

    /**
     * Looks the local storage id up as an Article first, then as an OtherFolioPart; null if neither.
     */
    public static FolioPart<?> queryForId(String localStorageId) throws SQLException {
        FolioPart<?> part = Article.getDao().queryForId(localStorageId);
        return part != null ? part : OtherFolioPart.getDao().queryForId(localStorageId);
    }

    /**
     * Copies the download fields the descriptor sets; with a change list, records what changed.
     * The caller holds the write lock or owns the object alone.
     */
    boolean copyPartFields(ArticleDescriptor d, List<PropertyChange<T>> changes) {
        boolean changed = false;
        if (d.serverVersion != null && d.serverVersion != _currentServerVersion) {
            record(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
            _currentServerVersion = d.serverVersion;
            changed = true;
        }
        if (d.downloadSize != null && d.downloadSize != _downloadSize) {
            record(changes, "downloadSize", _downloadSize, d.downloadSize);
            _downloadSize = d.downloadSize;
            changed = true;
        }
        // From here on a change marks the part changed but adds no PropertyChange, so listeners
        // only hear of server version and download size.
        if (d.uncompressedSize != null && d.uncompressedSize != _uncompressedSize) {
            _uncompressedSize = d.uncompressedSize;
            changed = true;
        }
        if (d.md5 != null && !d.md5.equals(_md5)) {
            _md5 = d.md5;
            changed = true;
        }
        if (d.downloadPriority != null && d.downloadPriority != _downloadPriority) {
            _downloadPriority = d.downloadPriority;
            changed = true;
        }
        return changed;
    }

    void record(List<PropertyChange<T>> changes, String name, Object oldValue, Object newValue) {
        // A null list (construction) or an unchanged value records nothing.
        if (changes != null && !Objects.equal(oldValue, newValue))
            changes.add(new PropertyChange<T>(this, name, oldValue, newValue));
    }

    /**
     * Applies a folio manifest's entry for this part, dispatching what changed. Returns whether
     * anything changed. Used by the folio, which has checked its key.
     */
    boolean updateFromManifest(ArticleDescriptor d) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        boolean changed;
        _writeLock.lock();
        try {
            // The non-short-circuit | makes copyManifestFields run even when copyPartFields
            // already found a change.
            changed = copyPartFields(d, changes) | copyManifestFields(d, changes);
            // Cleared so that the next persist writes the new values.
            if (changed)
                _persisted.set(false);
        }
        finally {
            _writeLock.unlock();
        }
        // Dispatched after the write lock is released, so listeners run without it held.
        if (!changes.isEmpty() && _changedSignal != null)
            _changedSignal.dispatch(changes);
        return changed;
    }

    /**
     * Hook for subclasses with more manifest fields.
     */
    boolean copyManifestFields(ArticleDescriptor d, List<PropertyChange<T>> changes) {
        return false;
    }

    /**
     * A descriptor of this part for building a replacement; with includeInstallState it also
     * carries the install state, storage id and root.
     */
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallState) {
        ArticleInstallationDescriptor d = new ArticleInstallationDescriptor();
        _readLock.lock();
        try {
            d.id = _id;
            // getSection may query the database on first use, here under the read lock.
            Section section = getSection();
            d.section = section != null ? section.getName() : null;
            d.serverVersion = _currentServerVersion;
            d.downloadSize = _downloadSize;
            d.uncompressedSize = _uncompressedSize;
            d.md5 = _md5;
            d.downloadPriority = _downloadPriority;
            fillDescriptor(d);
            // Without install state the descriptor carries only server content, so a part built
            // from it starts uninstalled, with a derived root.
            if (includeInstallState) {
                d.isInstalled = _isInstalled;
                d.installedVersion = _installedVersion;
                d.localStorageId = _localStorageId;
                d.root = _root;
            }
            return d;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Hook for subclasses to add their own descriptor fields.
     */
    void fillDescriptor(ArticleDescriptor d) {
    }

    public String getId() {
        return _id;
    }

    public DownloadPriority getDownloadPriority() {
        // A row read back with no priority falls back to LOW, matching the field default.
        DownloadPriority priority = _downloadPriority;
        return priority != null ? priority : DownloadPriority.LOW;
    }

    @Override
    public long getDownloadSize() {
        return _downloadSize;
    }

    public String getMd5() {
        return _md5;
    }

    public Folio getFolio() {
        synchronized (_haveLoadedFolio) {
            // getAndSet means only the first call tries to load. After a failed or empty query the
            // id-only folio stays and is never retried.
            if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
                try {
                    // The id-only row holds just the local storage id, which is enough to fetch
                    // the full row.
                    Folio loaded = Folio.getDao().queryForId(_folio.getLocalStorageId());
                    if (loaded != null)
                        _folio = loaded;
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the folio of [%s]", this);
                }
            }
            return _folio;
        }
    }

    public Section getSection() {
        synchronized (_haveLoadedSection) {
            // Same one-shot load as getFolio: a failure leaves the id-only section for good.
            if (!_haveLoadedSection.getAndSet(true) && _section != null) {
                try {
                    Section loaded = Section.getDao().queryForId(_section.getLocalStorageId());
                    if (loaded != null)
                        _section = loaded;
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the section of [%s]", this);
                }
            }
            return _section;
        }
    }

    /**
     * Puts this part in the section; with addToSection the section's parts map gets it too.
     */
    public void associateSection(Section section, boolean addToSection) {
        synchronized (_haveLoadedSection) {
            // An explicitly given section counts as loaded, so a later getSection never replaces
            // it from the database.
            _haveLoadedSection.set(true);
            // Identity comparison: only a different object marks the part unpersisted.
            if (_section != section) {
                _section = section;
                _persisted.set(false);
            }
        }
        // Called outside the monitor, so the section's own locking never nests inside it.
        if (addToSection && section != null)
            section.addPart(this);
    }

    public void associateFolio(Folio folio) {
        synchronized (_haveLoadedFolio) {
            _haveLoadedFolio.set(true);
            if (_folio != folio) {
                _folio = folio;
                _persisted.set(false);
            }
        }
    }

    /**
     * Detaches this part from its section (and, for articles, from the folio's article list).
     */
    public void orphan() {
        // Loads the full section first so removePart acts on the real section object.
        Section section = getSection();
        if (section != null)
            section.removePart(this);
        synchronized (_haveLoadedSection) {
            // The loaded flag stays set, so getSection returns null afterwards without a query.
            _section = null;
            _persisted.set(false);
        }
    }

    /**
     * Name of this part's directory under the folio root.
     */
    String getDirectoryName() {
        return getLocalStorageId();
    }

    /**
     * The directory set by {@link #setRoot}, else a directory under the folio's root.
     */
    @Override
    public File getRoot() {
        // The read lock covers only _root. It is released before getFolio, which may hit the
        // database.
        _readLock.lock();
        try {
            if (_root != null)
                return _root;
        }
        finally {
            _readLock.unlock();
        }
        Folio folio = getFolio();
        File folioRoot = folio != null ? folio.getRoot() : null;
        // For example, folio root /data/f1 and directory name abc give /data/f1/abc. There is no
        // root while the folio or its root is missing.
        return folioRoot != null ? _fileUtils.createFile(folioRoot, getDirectoryName()) : null;
    }

    public void setRoot(ModificationKey key, File root) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        _writeLock.lock();
        try {
            _root = root;
            _persisted.set(false);
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * Back to "not installed": install state, root and volume are cleared. Used by the folio's
     * reset, which has checked its key.
     */
    void resetInstallation(ModificationKey key) {
        // Install state is cleared through the keyed setters before the write lock is taken for
        // the file fields.
        setInstalled(key, false);
        setInstalledVersion(key, -1);
        _writeLock.lock();
        try {
            _root = null;
            _volumeId = null;
            _tempFile = null;
            _persisted.set(false);
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * Accepts this part's key, its section's key or its folio's key.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // Checked in order: own key, then the section's key, then the folio's key. The last two
        // may load rows from the database.
        if (super.validateKey(key))
            return true;
        Section section = getSection();
        if (section != null && section.validateKey(key))
            return true;
        Folio folio = getFolio();
        return folio != null && folio.validateKey(key);
    }

    void persistInBackground() {
        // Runs persist on the executor. An SQLException is only logged, so the caller never learns
        // of it.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s]", FolioPart.this);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + " " + _id + "]";
    }
}
