/*
 * Models a stored section of a folio and the folio parts (articles and other parts) it groups.
 * Sections loaded from the database start with their parts and folio unloaded, and _getPartsMap
 * and _getFolio load each of them once, on first access. Sections built from a descriptor count as
 * already loaded. Field reads and writes go through the inherited read and write locks. Updates
 * compare descriptor values, clear the persisted flag and dispatch lists of property changes after
 * the lock is released, while persist writes the section row and then each of its parts.
 */
package com.elretor.zombie.model;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.model.vo.SectionDescriptor;
import com.elretor.zombie.model.vo.SectionInstallationDescriptor;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.signal.collection.SignalingHashMap;
import com.elretor.zombie.signal.collection.SignalingMap;
import com.elretor.zombie.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A section represents a collection of articles and other folio parts.
 */
@DatabaseTable
public class Section
		extends ContentImpl<Section>
		implements PartGroup<Section>, Comparable<Section> {

	//
	// SERVICES
	//

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created from the injected PersistenceManager on the first getDao call and reused after that,
	 * so the static injection must have run before then.
	 */
	static Dao<Section, String> _dao = null;

	public static Dao<Section, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Section.class);
		}

		return _dao;
	}

	//
	// FIELDS
	//

	private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	/**
	 * Parts are keyed by their id, so adding a part whose id is already present replaces the
	 * earlier one.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _partsMap
			= new SignalingHashMap<String, FolioPart<?>>();
	/**
	 * Lowest index among the articles added or loaded, where -1 means no article has been seen
	 * yet. It only moves down, and removePart leaves it as it is.
	 */
	private int _lowestArticleIndex = -1;

	/**
	 * Name and folioId together form a unique combination, so one folio holds at most one stored
	 * section of a given name.
	 */
	@DatabaseField(columnName = "name", uniqueCombo = true)
	private String _name = null;

	@DatabaseField(columnName = "landscapePreview")
	private String _landscapePreview = null;
	@DatabaseField(columnName = "portraitPreview")
	private String _portraitPreview = null;

	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	@DatabaseField(columnName = "folioId",
			foreign = true,
			uniqueCombo = true)
	private Folio _folio = null;

	//
	// CONSTRUCTORS
	//

	Section() {
	}

	/**
	 * The no-argument constructor is kept for database loading, where both flags stay false and
	 * the first access queries the parts and the folio.
	 */
	Section(SectionDescriptor descriptor,
			Folio folio) {
		super(NEW_INSTANCE);
		_folio = folio;
		_name = descriptor.name;
		_currentServerVersion = descriptor.serverVersion;

		// new Sections don't lazy load
		_haveLoadedParts.set(true);
		_haveLoadedFolio.set(true);
	}

	@Override
	public void postConstruct() {
		// Registers the section in the model cache before the superclass's own post-construction
		// runs.
		addToCache(Section.class);
		super.postConstruct();
	}

	//
	// METHODS
	//

	void addPart(FolioPart<?> part) {
		// _getPartsMap may run the lazy load, so it is called before taking the write lock.
		SignalingHashMap<String, FolioPart<?>> partsMap = _getPartsMap();
		_writeLock.lock();
		try {
			partsMap.put(part.getId(), part);
			if (part instanceof Article) {
				int index = ((Article)part).getIndex();
				// Example: adding articles with index 4 and then 2 moves the value from -1 to 4 to
				// 2, and a later index 7 leaves it at 2.
				if (_lowestArticleIndex == -1 || index < _lowestArticleIndex) {
					_lowestArticleIndex = index;
				}
			}
		} finally {
			_writeLock.unlock();
		}
	}

	boolean removePart(FolioPart<?> part) {
		SignalingHashMap<String, FolioPart<?>> partsMap = _getPartsMap();
		_writeLock.lock();
		try {
			// Returns true only when a part with the same id was present, because the id decides
			// the match, not object identity.
			return partsMap.remove(part.getId()) != null;
		} finally {
			_writeLock.unlock();
		}
	}

    public boolean updateWith(ModificationKey modificationKey,
                              SectionDescriptor sectionDescriptor) {
		// The key may belong either to the section or to its folio (see validateKey).
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the " +
					"modificationKey in order to modify this item");
		}

		_writeLock.lock();
		List<PropertyChange<Section>> propertyChanges = new ArrayList<PropertyChange<Section>>();
		// Calculated properties are sampled before any change so that getCalculatedChanges can
		// report their differences afterwards.
		Queue<Object> calculatedPropertyValues =
				getCalculatedPropertyValues();
		try {
			if (!_name.equals(sectionDescriptor.name)) {
				throw new IllegalArgumentException("A Section cannot be updated with " +
						"an SectionDescriptor that has a different name");
			}
			// A null server version in the descriptor means no change, not that the value is
			// cleared.
			if (sectionDescriptor.serverVersion != null &&
					_currentServerVersion != sectionDescriptor.serverVersion) {
				propertyChanges.add(new PropertyChange<Section>(this,
					"currentServerVersion",
					_currentServerVersion,
					sectionDescriptor.serverVersion));
				_currentServerVersion = sectionDescriptor.serverVersion;
			}

			if (propertyChanges.isEmpty()) {
				return false;
			}
			// Clears the flag so that the next persist writes the row.
			_persisted.set(false);
			propertyChanges.addAll(getCalculatedChanges(calculatedPropertyValues));
			return true;
		} finally {
			_writeLock.unlock();
			if (!propertyChanges.isEmpty()) {
				// Dispatching in finally, after unlocking, lets listeners read the section without
				// waiting on its write lock. If a name mismatch throws, the list is still empty
				// and nothing is sent.
				_changedSignal.dispatch(propertyChanges);
			}
		}
	}

	public boolean updateInstallationWith(ModificationKey modificationKey,
			SectionInstallationDescriptor sectionInstallationDescriptor) {
		boolean result = false;

		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the " +
					"modificationKey in order to modify this item");
		}
		if (sectionInstallationDescriptor == null){
			throw new IllegalArgumentException("Input parameter can not be null");
		}
		// Name and server version go through updateWith, which takes and releases the write lock
		// itself and sends its own signal. The installation fields below are updated under a
		// separate hold of the lock and send no signal.
		result = updateWith(modificationKey, sectionInstallationDescriptor);

		_writeLock.lock();
		try {
			// Each installation field follows the same rule: null leaves it unchanged, while a
			// different value is stored, clears the persisted flag and makes the method return
			// true.
			if (sectionInstallationDescriptor.installedVersion != null &&
					_installedVersion != sectionInstallationDescriptor.installedVersion) {
				_installedVersion = sectionInstallationDescriptor.installedVersion;
				_persisted.set(false);
				result = true;
			}

			if (sectionInstallationDescriptor.localStorageId != null &&
					_localStorageId != sectionInstallationDescriptor.localStorageId) {
				_localStorageId = sectionInstallationDescriptor.localStorageId;
				_persisted.set(false);
				result = true;
			}

			if (sectionInstallationDescriptor.isInstalled != null &&
					_isInstalled != sectionInstallationDescriptor.isInstalled) {
				_isInstalled = sectionInstallationDescriptor.isInstalled;
				_persisted.set(false);
				result = true;
			}

		} finally {
			_writeLock.unlock();
		}

		return result;
	}

	public SectionInstallationDescriptor createSectionInstallationDescriptor() {
		_readLock.lock();
		try {
			// A section without a name cannot be described, since the descriptor identifies the
			// section by its name.
			if (_name == null) {
				throw new IllegalArgumentException("Invalid section becasue it's name is null");
			}

			// Building the snapshot under the read lock makes all five values come from one
			// consistent state.
			SectionInstallationDescriptor descriptor =
					new SectionInstallationDescriptor();

			descriptor.name = _name;
			descriptor.serverVersion = _currentServerVersion;

			descriptor.installedVersion = _installedVersion;
			descriptor.isInstalled = _isInstalled;
			descriptor.localStorageId = _localStorageId;

			return descriptor;

		} finally {
			_readLock.unlock();
		}

	}

	//
	// ACCESSORS
	//

	public String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}
	}

    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        return _getPartsMap();
    }

    private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
        // Synchronizing on the flag object makes concurrent first callers wait until one of them
        // has finished the queries, and getAndSet stops later calls from loading again. The
        // queries pick the articles and other parts whose section is this one and whose folio
        // matches _getFolio, which may load the folio first.
        synchronized (_haveLoadedParts) {
            if (!_haveLoadedParts.getAndSet(true)) {
                try {
                    // add FolioParts to this Section
                    for (Article article : Article.getDao().queryBuilder()
                            .where()
                            .eq("section", this)
                            .and()
                            .eq("folioId", _getFolio())
                            .query()) {

                        _partsMap.put(article.getId(), article);
                        if (_lowestArticleIndex == -1 || article.getIndex() < _lowestArticleIndex) {
                            _lowestArticleIndex = article.getIndex();
                        }
                    }

                    for (OtherFolioPart otherFolioPart :
                            OtherFolioPart.getDao().queryBuilder()
                                    .where()
                                    .eq("section", this)
                                    .and()
                                    .eq("folioId", _getFolio())
                                    .query()) {

                        _partsMap.put(otherFolioPart.getId(), otherFolioPart);
                    }
                } catch (SQLException e) {
                    // On a database error the flag stays set, so the map keeps whatever was loaded
                    // before the failure and the load is not retried.
                    DpsLog.e(DpsLogCategory.DATABASE,
                            e,
                            "There was a problem accessing the Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _partsMap;
        } finally {
            _readLock.unlock();
        }

    }

	@Override
	public long getDownloadSize() {

		// Parts are loaded before the read lock is taken, which keeps the lazy load outside the
		// section's lock. Example: parts of size 10 and 25 give 35, and no parts give 0.
		Collection<FolioPart<?>> parts = _getPartsMap().values();

		_readLock.lock();
		try {
			long downloadSize = 0;
			for(FolioPart<?> part : parts) {
				downloadSize +=  part.getDownloadSize();
			}

			return downloadSize;
		} finally {
			_readLock.unlock();
		}
	}

	public Folio getFolio() {
		return _getFolio();
	}

	protected Folio _getFolio(){
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true)) {
				try {
					// Replaces the folio held from the foreign column with the full row, looked up
					// by its local storage id. On a database error the old reference is kept and
					// the flag stays set.
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD,
							e,
							"Database exception when getting folio, folioId = %s",
							_folio.getLocalStorageId());
				}
			}
		}

		_readLock.lock();
		try {
			return _folio;
		} finally {
			_readLock.unlock();
		}
	}

	public void associateFolio(Folio folio){
		// Changes neither a lock nor _haveLoadedFolio, so if the flag is still false, the first
		// _getFolio call reloads the given folio by its id.
		_folio = folio;
	}


	@Override
	public boolean canUpdate() {
		_readLock.lock();
		try {
			// The section can update only if a new state-changing operation is allowed and at
			// least one of its parts can update, so a section with no parts returns false.
			if (!isNewStateChangingOperationAllowed()) {
				return false;
			}

			for (FolioPart<?> part : _getPartsMap().values()) {
				if (part.canUpdate()) {
					return true;
				}
			}
			return false;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public int compareTo(Section another) {
		// Sections with articles sort before those without, ordered by their lowest article index.
		// Examples: 3 against 5 gives -1, 3 against none gives -1, none against 5 gives 1, and
		// equal indexes or none on both sides give 0.
		if (_lowestArticleIndex > -1 && another._lowestArticleIndex > -1) {
			if (_lowestArticleIndex < another._lowestArticleIndex) {
				return -1;
			}
			else if (_lowestArticleIndex > another._lowestArticleIndex) {
				return 1;
			}
		}
		else if (_lowestArticleIndex > -1) {
			return -1;
		}
		else if (another._lowestArticleIndex > -1) {
			return 1;
		}
		return 0;
	}

	@Override
	public boolean validateKey(ModificationKey modificationKey) {
		_readLock.lock();
		try {
			// Accepts a key that is valid for the section itself or for its folio, loading the
			// folio if needed.
			return super.validateKey(modificationKey) ||
					_getFolio().validateKey(modificationKey);
		} finally {
			_readLock.unlock();
		}
	}

	//
	// Persistable/ModelObject IMPLEMENTATION
	//

	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public void persist() throws SQLException {
		// The section row is written and the parts are copied under the read lock, then each part
		// is persisted after the lock is released, so the parts' writes run without this section's
		// lock held.
		ArrayList<FolioPart<?>> parts;
		_readLock.lock();
		try {
			super.persist();
			parts = new ArrayList<FolioPart<?>>(_getPartsMap().size());
			parts.addAll(_getPartsMap().values());
		} finally {
			_readLock.unlock();
		}


		for (FolioPart<?> part : parts) {
			part.persist();
		}
	}

	@Override
	public String toString() {
		// getName takes the read lock, so toString takes it too.
		return "[Section " + getName() + "]";
	}
}
