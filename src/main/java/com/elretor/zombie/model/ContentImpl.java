/*
 * Abstract base for database-backed library items: it tracks installed and server versions,
 * install state, the storage location and the operations running on the item, with a read-write
 * lock guarding access. Mutators that change observable state first snapshot the derived
 * canDownload, canArchive and canUpdate flags, make the change, then compare the flags again and
 * dispatch the combined PropertyChange list on _changedSignal after the lock is released. At most
 * one state-changing operation is held at a time. Registering it hands it the current
 * ModificationKey, which the key-checked setters demand by identity, and completing it replaces
 * the key. Any change clears _persisted so that persist writes through the subclass Dao only when
 * dirty, while unpersist deletes the row and stops later writes.
 */
package com.elretor.zombie.model;

import com.google.common.base.Objects;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.persistence.ModelObjectCache;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.persistence.PostConstruct;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.signal.collection.SignalingHashMap;
import com.elretor.zombie.signal.collection.SignalingMap;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.ModificationKey;
import com.elretor.zombie.utils.StorageLocation;
import com.elretor.zombie.utils.StorageUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Implements the base operations that all Content items must support
 *
 * @param <T>
 */
public abstract class ContentImpl<T> implements Content<T>, PostConstruct {
    /**
     * Set by the members injector, so these must stay package-visible and are null until injection
     * has run.
     */
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;

    @Inject FileUtils _fileUtils;
    @Inject StorageUtils _storageUtils;
    @Inject PersistenceManager _persistenceManager;

    /**
     * Checked by identity in validateKey. operationComplete replaces it, so a key handed to an
     * earlier operation stops validating.
     */
    protected ModificationKey modificationKey = new ModificationKey();

    /**
     * Getters take the read lock and mutators take the write lock. A thread holding the write lock
     * may still take the read lock, which registerOperation relies on when it calls getters and
     * derived-flag methods while write-locked.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Keyed by operation id. It holds every registered operation, including the state-changing
     * one, until operationComplete removes it.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * -1 means no server version is known. markForDeletion resets it to -1, and canUpdate is false
     * while it is -1.
     */
    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;

    /**
     * -1 means nothing is installed. canDownload requires -1, and canUpdate requires a value above
     * -1.
     */
    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;

    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;

    @DatabaseField(columnName = "shouldPersist")
    protected boolean _shouldPersist = true;

    /**
     * False for rows read back from the database, where the foreign field holds only the operation
     * id. The first _getCurrentStateChangingOperation call swaps that id-only object for the full
     * stored Operation. New instances set this flag to true at once.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * Stored as a serialized File. getTempFile creates a fresh file when this is null or no longer
     * exists on disk.
     */
    @DatabaseField(columnName = "tempFile",
                    dataType = DataType.SERIALIZABLE)
    protected File _tempFile = null;

    /**
     * Cached by getRoot only after a volume id is known.
     */
    @DatabaseField(columnName = "localRoot",
                    dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    @DatabaseField(columnName = "volumeId")
    protected String _volumeId;

    /**
     * Primary key of the row; new instances get a random UUID string.
     */
    @DatabaseField(id = true, columnName = "localStorageId")
    protected String _localStorageId;

    /**
     * True while the row matches memory. Mutators clear it, and persist sets it again.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Set once by unpersist, after which persist skips all writes.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Created in postConstruct, so it is null until then, and every dispatching mutator needs
     * postConstruct to have run first.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    private boolean _hasPostConstructed = false;

    // NewInstanceKey is a "simple arg/tag" constructor to allow classes
    // to create instances using both this new instance constructor and the
    // deserialization constructor
    protected static class NewInstanceKey {
    }

    /**
     * Shared marker passed to the public constructor to select the new-instance path.
     */
    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

    /**
     * Constructor used for rows read back: the object already matches its row, so it starts
     * persisted, and its state-changing operation is still to be loaded lazily.
     */
    ContentImpl() {
        _persisted.set(true);
    }

    /**
     * New-item path: a random UUID becomes the key, nothing needs lazy loading, and _persisted is
     * false so the first persist inserts the row. The key argument only selects this overload.
     */
    public ContentImpl(NewInstanceKey key) {
        String guid = UUID.randomUUID().toString();
        _localStorageId = guid;
        _haveLoadedCurrentStateChangingOperation.set(true);
        _persisted.set(false);
    }

    @Override
    public void postConstruct() {
        // The flag is set first so that shouldPostConstruct reports false from now on.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Push this object into the database cache.
     */
    @SuppressWarnings("unchecked")
    protected void addToCache(Class<T> clazz) {
        // Stores this object in the Dao's cache under clazz and its storage id. An SQLException
        // while obtaining the Dao is only logged.
        try {
            ((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(clazz, _localStorageId, getTyped());
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        _readLock.lock();
        try {
            // Returns the live map itself. The read lock covers only this reference read, so
            // callers see later puts and removes.
            return _currentOperations;
        }
        finally {
            _readLock.unlock();
        }
    }

    public Operation<?> getCurrentStateChangingOperation() {
        return _getCurrentStateChangingOperation();
    }

    protected Operation<?> _getCurrentStateChangingOperation() {
        // Synchronizing on the flag means concurrent callers trigger one load at most. getAndSet
        // flips the flag before the load, so a load that throws is logged and not attempted again.
        synchronized (_haveLoadedCurrentStateChangingOperation) {
            if (!_haveLoadedCurrentStateChangingOperation.getAndSet(true) && _currentStateChangingOperation != null) {
                try {
                    // Looks up the stored Operation by the id-only value's id. If none is found,
                    // the result is null and the item then has no state-changing operation.
                    _currentStateChangingOperation = Operation.getOperationById(this,
                                    _currentStateChangingOperation.getId());

                    if (_currentStateChangingOperation != null) {
                        // The loaded operation is tied back to this owner and tracked by id, so
                        // operationComplete can later find and remove it.
                        _currentStateChangingOperation.setOwner(this);

                        _currentOperations.put(_currentStateChangingOperation.getId(),
                                        _currentStateChangingOperation);
                    }
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
                }
            }
        }
        // Read under the read lock only after the one-time load block has finished.
        _readLock.lock();
        try {
            return _currentStateChangingOperation;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        Queue<Object> existing = null;
        try {
            // Snapshot of the derived flags before any change, compared afterwards in the finally
            // block.
            existing = getCalculatedPropertyValues();

            if (operation.isStateChanging()) {
                Operation<?> currentOperation = _getCurrentStateChangingOperation();
                // A state-changing operation is accepted only when none is current or the current
                // one matches it by equals, has a null id, or shares its id. For example, current
                // id "a" with new id "a" is accepted, while new id "b" throws.
                if (currentOperation == null || currentOperation.equals(operation) || currentOperation.getId() == null
                                || currentOperation.getId().equals(operation.getId())) {

                    // An identity test, so registering the same instance again emits no change and
                    // does not persist.
                    if (_getCurrentStateChangingOperation() != operation) {
                        // we don't care about the id..just identity.
                        _currentStateChangingOperation = operation;
                        _persisted.set(false);
                        changes = PropertyChange.createList(this, "currentStateChangingOperation", null,
                                        _getCurrentStateChangingOperation());
                    }
                    // Every accepted state-changing operation receives the current key, even on
                    // re-registration, so it can call the key-checked setters.
                    operation.provideKey(modificationKey);
                    // The write runs on the background executor rather than on the calling thread,
                    // which still holds the write lock at this point.
                    if (changes != null)
                        backgroundPersist();
                }
                else {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                }
            }
            // Every operation is tracked by id, and a second operation with the same id replaces
            // the first in the map.
            _currentOperations.put(operation.getId(), operation);
        }
        finally {
            _writeLock.unlock();
            // The flag comparison and dispatch run after unlocking, so listeners run without this
            // lock held. If an exception was thrown, changes is still null and nothing is sent.
            if (changes != null) {
                changes.addAll(getCalculatedChanges(existing));
                _changedSignal.dispatch(changes);
            }
        }
    }

    private void backgroundPersist() {
        // Nothing waits on this task, so an SQLException is logged inside it instead of reaching a
        // caller.
        FutureTask<?> task = new FutureTask<Object>(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentImpl.this.persist();
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
                }
            }
        }, null);

        _executor.execute(task);
    }

    /**
     * Called by an Operation when it is complete so that we can remove it from
     * the list of pending operations if necessary.
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        Queue<Object> existing = null;
        try {
            // Snapshot of the derived flags for comparison after the operation is removed.
            existing = getCalculatedPropertyValues();
            // clear the operation out of this object that it belongs to
            // regardless.
            _currentOperations.remove(operation.getId());

            // Only the exact registered instance clears the slot; an equal but different object
            // does not.
            if (_getCurrentStateChangingOperation() == operation) {
                _currentStateChangingOperation = null;
                _persisted.set(false);

                // if we completed a stateful operation, we've done our part
                // in the chain
                // of being able to re-execute operations on this object
                modificationKey = new ModificationKey();

                // Reports the slot going from the completed operation to null. Clearing the slot
                // usually flips canDownload, canArchive or canUpdate, which getCalculatedChanges
                // adds below.
                changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
            }
        }
        finally {
            _writeLock.unlock();
            if (changes != null) {
                changes.addAll(getCalculatedChanges(existing));
                _changedSignal.dispatch(changes);
            }
        }
        try {
            // Runs on the calling thread after every completion, but it writes only if something
            // cleared _persisted.
            persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }
    }

    public int getCurrentServerVersion() {
        _readLock.lock();
        try {
            return _currentServerVersion;
        }
        finally {
            _readLock.unlock();
        }
    }

    public void markForDeletion(ModificationKey key) {
        // The key check happens before locking, and a stale or foreign key throws without touching
        // state.
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        _writeLock.lock();
        int old = _currentServerVersion;
        Queue<Object> existing = null;
        try {
            existing = getCalculatedPropertyValues();
            this._currentServerVersion = -1;
        }
        finally {
            _writeLock.unlock();
            // A change list is built and dispatched even when the version was already -1, because
            // old and new are not compared here.
            List<PropertyChange<T>> changes = PropertyChange.createList(this, "currentServerVersion", old,
                            _currentServerVersion);
            changes.addAll(getCalculatedChanges(existing));
            _changedSignal.dispatch(changes);
        }
    }

    public int getInstalledVersion() {
        _readLock.lock();
        try {
            return _installedVersion;
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean isInstalled() {
        _readLock.lock();
        try {
            return _isInstalled;
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean shouldPersist() {
        _readLock.lock();
        try {
            return _shouldPersist;
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean canDownload() {
        // The busy check runs before taking the read lock because it may perform the one-time
        // operation load. For example: not installed, installed version -1 and no state-changing
        // operation gives true.
        boolean currentlyBusy = !isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            return !currentlyBusy && !_isInstalled && (_installedVersion == -1);
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean canArchive() {
        // Archiving needs an installed item and no state-changing operation in progress.
        boolean currentlyBusy = !isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            return !currentlyBusy && _isInstalled;
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean canUpdate() {
        boolean currentlyBusy = !isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            // Example: installed 3 and server 5 with no operation gives true. Installed 3 and
            // server 3, or a server version of -1, gives false.
            return !currentlyBusy && (_installedVersion > -1) && (_currentServerVersion != -1)
                            && (_installedVersion != _currentServerVersion);
        }
        finally {
            _readLock.unlock();
        }
    }

    public void setInstalledVersion(ModificationKey key, int installedVersion) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            // Setting the same value yields an empty list, so nothing is marked dirty and nothing
            // is dispatched.
            if (_installedVersion != installedVersion) {
                Queue<Object> existing = getCalculatedPropertyValues();
                changes.add(new PropertyChange<T>(this, "installedVersion", _installedVersion, installedVersion));
                this._installedVersion = installedVersion;
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(existing));
            }
        }
        finally {
            _writeLock.unlock();
            if (changes.size() > 0) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    public void setInstalled(ModificationKey key, boolean installed) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        if (_isInstalled != installed) {
            List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
            // The old value and the flag snapshot are taken before the write lock is acquired;
            // only the assignment itself is done under the lock.
            Queue<Object> existing = getCalculatedPropertyValues();
            changes.add(new PropertyChange<T>(this, "isInstalled", _isInstalled, installed));
            _writeLock.lock();
            try {
                this._isInstalled = installed;
                _persisted.set(false);
            }
            finally {
                _writeLock.unlock();
                changes.addAll(getCalculatedChanges(existing));
                if (changes.size() > 0) {
                    _changedSignal.dispatch(changes);
                }
            }
        }
    }

    public void setShouldPersist(ModificationKey key, boolean shouldPersist) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // Only marks the item dirty; no change signal is dispatched for this property.
        if (_shouldPersist != shouldPersist) {
            _writeLock.lock();
            try {
                this._shouldPersist = shouldPersist;
                _persisted.set(false);
            }
            finally {
                _writeLock.unlock();
            }
        }
    }

    public File getTempFile(ModificationKey key) throws IOException {
        _writeLock.lock();
        try {
            // The key is checked inside the write lock here, unlike the other setters.
            if (!validateKey(key))
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            if (_tempFile == null || _tempFile.exists() == false) {

                File cacheDir = MainApplication.getAppContext().getCacheDir();
                // Created in the application cache directory with the storage id as prefix and
                // "temp_folio" as suffix. The 36-character UUID satisfies createTempFile's minimum
                // prefix length of three.
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", cacheDir);
                _persisted.set(false);
            }
            return _tempFile;
        }
        finally {
            _writeLock.unlock();
        }
    }

    public File getRoot() {
        // Takes the write lock because it may assign _root.
        _writeLock.lock();
        try {
            if (_root == null) {
                if (_volumeId == null) {
                    // With no volume id, the path under the currently selected volume is returned
                    // without being cached, so later calls follow any change of selection.
                    StorageLocation location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());

                    // Returns null when the storage location or its root file is unavailable.
                    if (location == null)
                        return null;

                    File volRoot = location.getFile();

                    if (volRoot == null)
                        return null;

                    return _fileUtils.createFile(volRoot, getLocalStorageId());
                }
                else {
                    StorageLocation location = _storageUtils.getLocation(_volumeId);

                    if (location == null)
                        return null;

                    File volRoot = location.getFile();

                    if (volRoot == null)
                        return null;

                    // With a known volume id the path is cached and marked dirty, so it is stored
                    // on the next persist.
                    _root = _fileUtils.createFile(volRoot, getLocalStorageId());
                    _persisted.set(false);
                }
            }
            return _root;
        }
        finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        }
        finally {
            _readLock.unlock();
        }
    }

    public void setVolumeId(ModificationKey key, String volumeId) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        _writeLock.lock();
        try {
            // Objects.equal treats two nulls as equal, so clearing an already null id is not
            // marked dirty.
            if (!Objects.equal(volumeId, _volumeId)) {
                _volumeId = volumeId;
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    public String getVolumeId() {
        _readLock.lock();
        try {
            return _volumeId;
        }
        finally {
            _readLock.unlock();
        }
    }

    // END ACCESSORS

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    public boolean isNewStateChangingOperationAllowed() {
        // May trigger the one-time load of the stored operation.
        return _getCurrentStateChangingOperation() == null;
    }

    protected Queue<Object> getCalculatedPropertyValues() {
        // The order download, archive, update must match the order in which getCalculatedChanges
        // removes the entries.
        Queue<Object> result = new LinkedList<Object>();
        result.add(canDownload());
        result.add(canArchive());
        result.add(canUpdate());
        return result;
    }

    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        // Consumes the queue. An empty queue or a null entry makes peek return null, which throws.
        // Example: old [true, false, false] and current [false, true, false] yield two changes,
        // canDownload true to false and canArchive false to true.
        if ((Boolean) oldValues.peek() == null)
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        Object canDownload;

        if (((Boolean) (canDownload = oldValues.remove())).booleanValue() != canDownload()) {
            changes.add(new PropertyChange<T>(this, "canDownload", canDownload, canDownload()));
        }
        if ((Boolean) oldValues.peek() == null)
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        Object canArchive;
        if (((Boolean) (canArchive = oldValues.remove())).booleanValue() != canArchive()) {
            changes.add(new PropertyChange<T>(this, "canArchive", canArchive, canArchive()));
        }
        if ((Boolean) oldValues.peek() == null)
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        Object canUpdate;
        if (((Boolean) (canUpdate = oldValues.remove())).booleanValue() != canUpdate()) {
            changes.add(new PropertyChange<T>(this, "canUpdate", canUpdate, canUpdate()));
        }
        return changes;
    }

    protected boolean safeAssign(Boolean val) {
        // A null Boolean maps to false.
        return (val != null ? val.booleanValue() : false);
    }

    protected int safeAssign(Integer val) {
        // Null maps to -1, the same unset value the version fields use.
        return (val != null ? val : -1);
    }

    protected long safeAssign(Long val) {
        return (val != null ? val : -1);
    }

    public boolean validateKey(ModificationKey key) {
        _readLock.lock();
        try {
            // An identity comparison, so a separate but equal ModificationKey instance fails.
            return key == this.modificationKey;
        }
        finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private T getTyped() {
        // An unchecked cast that holds only when a subclass's T is its own type.
        return (T) this;
    }

    /**
     * The subclass supplies the Dao keyed by localStorageId. It is used by persist, unpersist and
     * addToCache.
     */
    protected abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * Calls createOrUpdate on the Dao.
     */
    public void persist() throws SQLException {
        // getAndSet marks the object persisted before the write; if createOrUpdate throws, the
        // flag is cleared again so a later persist retries. Once unpersisted, it is never written again.
        _readLock.lock();
        try {
            // Only the read lock is held, so persist can overlap other readers. The atomic
            // getAndSet lets only one concurrent caller perform the write.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                try {
                    getInternalDao().createOrUpdate(getTyped());
                }
                catch (SQLException e) {
                    _persisted.set(false);
                    throw e;
                }
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Calls delete on the Dao
     */
    public void unpersist() throws SQLException {
        // The write lock keeps a concurrent persist, which holds the read lock, from running
        // during the delete.
        _writeLock.lock();
        try {
            // getAndSet makes the delete run at most once per object.
            if (!_unpersisted.getAndSet(true)) {
                getInternalDao().delete(getTyped());
                // We are done with persistence for the life of this object so this doesn't matter anymore
                _persisted.set(true);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }
}
