package com.elretor.zombie.library.operation;

import android.util.Base64;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.FolioFactory;
import com.elretor.zombie.model.FolioPart;
import com.elretor.zombie.model.OtherFolioPart;
import com.elretor.zombie.model.vo.ArticleInstallationDescriptor;
import com.elretor.zombie.persistence.ModelObjectCache;
import com.elretor.zombie.signal.collection.SignalingMap;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The section update operation wraps all other section update operations (Section
 * update part download/update/delete) and manages the overall progress of all those
 * component operations. 
 */
@DatabaseTable
public class SectionUpdate 
extends BaseSectionDownload<SectionUpdate> {


	/**
	 * Holds the same list objects as the SectionUpdate, not copies, so changes made through it
	 * show in the update.
	 */
	public static class SectionBackupInfo {
		private ArrayList<FolioPart<?>> _orphanedParts;
		private ArrayList<FolioPart<?>> _newParts;

		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts,
				ArrayList<FolioPart<?>> newParts) {
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}

		public ArrayList<FolioPart<?>> getOrphanedParts() {
			return _orphanedParts;
		}

		public ArrayList<FolioPart<?>> getNewParts() {
			return _newParts;
		}
	}

	/** handle to data access object, used for persisting this object */
	private static Dao<SectionUpdate, String> _dao = null;

	/** 
	 * Gets the data access object for this class, used for persisting this 
	 * object, and handles lazy instantiation of the object.
	 * @return the data access object
	 */
	public static Dao<SectionUpdate, String> getDao() throws SQLException {
		if (_dao == null)
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		return _dao;
	}

	/**
	 * Serialized orphaned and new part lists, read back by loadSerializedData()
	 */
	@DatabaseField(columnName="serializedUpdatedParts")
	protected String _serializedUpdatedParts;

	/**
	 * Set on the first load attempt even if reading fails, so a failed read is never retried.
	 */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);

	/**
	 * called on deserialization, used to repopulate the orphanedParts and newParts collections.
	 * uses a flag to prevent double loading.
	 */
	private void loadSerializedData() {
		// Lock order is this flag, then _orphanedParts, then _newParts.
		synchronized (_haveLoadedSerializedData) {
			boolean alreadyLoaded = _haveLoadedSerializedData.getAndSet(true);
			if (!alreadyLoaded) {
				try {
					synchronized (_orphanedParts) {
						synchronized (_newParts) {
							//only do something if there's some serialized-data in our string, and we
							//haven't already loaded the orphaned/new section parts
							if (_serializedUpdatedParts != null 
									&& _serializedUpdatedParts.length() > 0  
									&& _orphanedParts.size() == 0 
									&& _newParts.size() == 0) {
								//decode serialized string to a byte array
								byte[] decodedString = Base64.decode(_serializedUpdatedParts, 0);

								//create object input stream
								ByteArrayInputStream bis = new ByteArrayInputStream(decodedString);
								ObjectInputStream ois = new ObjectInputStream(bis);

								// Parts are looked up by id through FolioPart.queryForId instead
								// of being rebuilt from the stream.
								Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
									@Override
									public FolioPart<?> queryForId(String id) throws SQLException {
										return FolioPart.queryForId(id);
									}
								};

								// Read in the order persist() writes them: orphaned list first,
								// then new list.
								_persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, queryable);
								_persistenceUtils.readPersistedObjectCollection(ois, _newParts, queryable);

								//cleanup
								ois.close();
							}
						} //end sync _newParts
					} //end sync _orphanedParts
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, e,
							"Unable to read persisted data for sectionupdate [%s]", this);
				} catch (IOException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, e,
							"Unable to read persisted data for sectionupdate [%s]", this);
				}
			}
		} //end sync _haveLoadedSerializedData
	}

	/** list of old section parts that should have their files deleted on update */
	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();

	/**
	 * Gets a list of orphaned FolioParts. Lazy-loads the list from the serialized data.
	 * @return List of orphaned folio parts.
	 */
	private ArrayList<FolioPart<?>> _getOrphanedParts() {
		// Every access goes through loadSerializedData, so the list is filled from the stored
		// column before first use.
		loadSerializedData();
		return _orphanedParts;
	}

	/** list of new section parts that should be added to the download queue on update*/
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();
	/**
	 * Gets a list of new FolioParts. Lazy-loads the list from the serialized data.
	 * @return List of new folio parts.
	 */
	private ArrayList<FolioPart<?>> _getNewParts() {
		loadSerializedData();
		return _newParts;
	}

	@Inject FolioFactory _folioFactory;

	/**
	 * SectionUpdate instances should never be constructed. 
	 * Instances are built by Dao instances.
	 */
	SectionUpdate() {
		super();
	}

	/* =================== BEGIN: Persistable methods ===================*/

	/**
	 * Serializes the orphaned and new part lists, then persists this object.
	 */
	@Override
	public void persist() throws SQLException {
		// When both lists are empty, _serializedUpdatedParts keeps its previous value.
		if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", 
					getId(), getSection());
			// Index 0 holds the orphaned parts and index 1 the new parts, which matches the read
			// order in loadSerializedData.
			ArrayList<ArrayList<FolioPart<?>>> partListsToState = new ArrayList<ArrayList<FolioPart<?>>>(2);
			partListsToState.add(0, _getOrphanedParts());
			partListsToState.add(1, _getNewParts());

			try {
				// On an IOException the previous serialized value is kept and the object is still
				// persisted.
				_serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(partListsToState);
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart " + 
						"collections for sectionupdate [%s]", this);
			}
		}

		super.persist();
	}

	/** 
	 * Gets the data access object for this class.
	 * @return the data access object for this class.
	 */
	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
		return SectionUpdate.getDao();
	}

	/* =================== END: Persistable methods ===================*/

	/**
	 * creates a fresh set of progress objects , which should included updated
	 * progress info (for case in which section update begins before all of the 
	 * section parts have been installed)
	 */
	@Override
	protected void createQueuesAndProgress() {

		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());

		// Only an ACTIVE update builds replacement parts; any other state uses the base class
		// queues.
		if (getState() != OperationState.ACTIVE) {
			super.createQueuesAndProgress();
		} 
		else {
			long totalSizeBytes = 0;
			long totalDownloadedBytes = 0;
			long totalValidatedBytes = 0;
			long totalExtractedBytes = 0;

			//highlevel processing:
			//we loop over the parts in the folio model and figure out which are "new" and which are "old"
			//	for each "old" one, we make sure to create a "new" copy of the folio part 
			//				(so we can remove the old files from the 
			//				filesystem once all new files have been installed)
			//  for each "new" one, we simply add is to a list for use later on.

			SignalingMap sectionParts = getSection().getPartsMap();

			synchronized (_downloadQueue) {

				//temp list to remove later, to avoid concurrent modification exception
				ArrayList<FolioPart<?>> partsToRemoveList = new ArrayList<FolioPart<?>>();

				//temp list to add later, to avoid concurrent modification
				ArrayList<FolioPart<?>> partsToAddList = new ArrayList<FolioPart<?>>();

				FolioPart<?> replacementPart;

				for (FolioPart<?> partProgress : (Collection<FolioPart<?>>) sectionParts.values()) {
					// A server version of -1 means the part no longer exists on the server, so it
					// is orphaned.
					if (partProgress.getCurrentServerVersion() != -1) {
						//use current server version

						//---------- add up total download size end, loop ----------
						//do NOT use download size to figure out if metadata is being downloaded.
						//only the server version can do this!
						totalSizeBytes += partProgress.getDownloadSize();

						//---------- add to download queue or build replacement list ----------
						// check if installed and will still be using the currently installed version
						if (partProgress.isInstalled() && !partProgress.canUpdate()) {
							// A kept part counts as fully downloaded, validated and extracted.
							// Example: parts of 100 and 50 bytes, with the 100-byte one kept, give
							// a total of 150 with 100 already downloaded.
							totalDownloadedBytes += partProgress.getDownloadSize();
							totalValidatedBytes += partProgress.getDownloadSize();
							totalExtractedBytes += partProgress.getDownloadSize();
						} else if (partProgress.getInstalledVersion() > -1) {
							//if the installed version is greater than -1, then it is an update
							//of an installed part, which gets replaced by a new part

							// remove old progress result
							Progress._partProgressMap.remove(partProgress);

							// create a new part, which will be used in updating, at the end of the _downloadQueue
							// and add old part to _orphaned parts to be deleted
							replacementPart = null;

							ArticleInstallationDescriptor installationDescriptor = partProgress.createArticleInstallationDescriptor(false);

							// The replacement is a new object, so the old part and its files still
							// exist until it is orphaned below.
							if (partProgress instanceof Article) {
								replacementPart = _folioFactory.createArticle(installationDescriptor, _getSection().getFolio());
							} else if (partProgress instanceof OtherFolioPart) {
								// back up the existing directory before the replacement part is created
								backupOtherFolioPartDir (partProgress);
								
								replacementPart = _folioFactory.createOtherFolioPart(installationDescriptor, _getSection().getFolio());
							}

							DpsLog.d (DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s", partProgress.getLocalStorageId(), replacementPart.getLocalStorageId());
							// The old part is orphaned and its replacement is queued, so both are
							// tracked until the update finishes.
							partsToRemoveList.add(partProgress);
							partsToAddList.add(replacementPart);

						} else {
							//if we are updating a part that has yet to be installed/downloaded, simply have it
							//be downloaded at the end of the _downloadQueue
							partsToAddList.add(partProgress);
						}

					} else {
						//partProgress no longer exists on the server, so it gets orphaned
						partsToRemoveList.add(partProgress);
					}
				}

				//--------------
				//lastly, do the add and removes needed to build up the lists 
				//so that they are sensible


				for (FolioPart<?> replacedPart : partsToRemoveList) {
					// Each part is orphaned and persisted in turn; a failed persist is logged and
					// the loop goes on.
					replacedPart.orphan();
					try {
						replacedPart.persist();
					} catch (SQLException e) {						
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(replacedPart);
				}
				// Includes both replaced parts and parts removed from the server.
				_getOrphanedParts().addAll(partsToRemoveList);

				
				for (FolioPart<?> newPart : partsToAddList) {
					newPart.associateSection(_getSection(), true);
					newPart.associateFolio(_getSection().getFolio());

					// Skipped if the part is already queued or downloading, so this loop never
					// queues a part twice.
					if (!_getDownloadQueue().contains(newPart) && !_activeDownloads.contains(newPart)) {
						_getDownloadQueue().add(newPart);
					} 

					try {
						newPart.persist();
					} catch (SQLException e) {						
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}

					// Removed from the progress map, like the replaced parts above.
					Progress._partProgressMap.remove(newPart);
				}
				_getNewParts().addAll(partsToAddList);

				//keep the folio's articles sorted by index
				Collections.sort(_getSection().getFolio().getArticles(),
						new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
			}

			// Progress starts with the bytes of the kept parts already counted.
			Progress newProgress = 
					new Progress(_getSection(), totalSizeBytes);
			newProgress._bytesDownloaded = totalDownloadedBytes;
			newProgress._bytesValidated = totalValidatedBytes;
			newProgress._bytesExtracted = totalExtractedBytes;
			updateProgress(newProgress);
		}
	}

	@Override
	protected void preDownloadSection() {
		try {
			persist();

			// Unlike SectionDownload, the queue is not rebuilt here; createQueuesAndProgress fills
			// it.
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, 
					"SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	public SectionBackupInfo getSectionBackupInfo () {
		// Returns the live lists, loading them from the serialized column first if needed.
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}

	@Override
	public void postConstruct() {
		if (getId() != null) {
			try {
				ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
				cache.silentPut(SectionUpdate.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
			}
		}

		// No high-priority signal is created here, unlike SectionDownload.
		super.postConstruct();
	}
	
	private void backupOtherFolioPartDir (FolioPart<?> folioPart) {
		if (folioPart instanceof OtherFolioPart) {
			File partRoot = folioPart.getRoot();
			if (partRoot != null) {
				try {
					if (partRoot.isDirectory ()) {
						// No separator is added. Example: a root of /x/part becomes
						// /x/partTEMP_BACKUP, a sibling of the original rather than a child.
						File newDirectory = new File(partRoot.getAbsolutePath() + "TEMP_BACKUP");
						DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", 
								folioPart.getRoot().getAbsolutePath(), newDirectory.getAbsolutePath ()); 
						
						// The root is repointed only when the rename succeeds; on failure the part
						// keeps its old root.
						if (partRoot.renameTo(newDirectory)) {
			                ((OtherFolioPart)folioPart).setRoot(_key, newDirectory);
						} else {
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newDirectory.getAbsolutePath());
						}
					}
				} catch (SecurityException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", 
							partRoot.getAbsolutePath());
				} catch (NullPointerException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", 
							partRoot.getAbsolutePath());
				}
			}			
		}
	}
}
