/*
 * Downloads the sections of one folio, one section at a time, as a pausable and cancellable
 * operation whose progress can be persisted. doWork checks network, compatibility and volume,
 * seeds a priority queue from the folio's sections, and then loops. On the first pass, preDownload
 * runs download permission, entitlement, manifest and metadata requests concurrently and checks
 * format version and free space. After that, processQueue starts or resumes one section. The
 * thread then waits on _workLock until a section's done handler, cancel or resume sets
 * _workPending and wakes it. The queued and active sections are serialized into one Base64 string,
 * stored through the subclass's DAO, and restored lazily on first access. Subclasses choose which
 * sections to download, how to download them, and what to track.
 */
package com.elretor.zombie.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.distribution.EntitlementVerificationResponse;
import com.elretor.zombie.foliomodel.parser.FolioXmlReader;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.library.operation.exceptions.FolioDownloadException;
import com.elretor.zombie.library.operation.exceptions.ManifestRetrievalFailedException;
import com.elretor.zombie.library.operation.exceptions.MetadataRetrievalFailedException;
import com.elretor.zombie.library.operation.exceptions.NetworkUnavailableException;
import com.elretor.zombie.library.operation.exceptions.OperationException;
import com.elretor.zombie.library.operation.exceptions.SectionDownloadException;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.logging.LoggingService;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Section;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.persistence.Persistable;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.persistence.PostConstruct;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.AlertUtils;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.NotificationHelper;
import com.elretor.zombie.utils.PreferencesService;
import com.elretor.zombie.utils.StorageLocation;
import com.elretor.zombie.utils.StorageUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the persisted type of the concrete subclass; this is cast to T for the DAO returned by
 * getInternalDao.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> 
														implements Persistable, PostConstruct {
	@Inject FolioXmlReader 		_folioXmlReader;
	@Inject SettingsService 		_settingsService;
	@Inject PersistenceUtils 		_persistenceUtils;
	@Inject OperationFactory 		_operationFactory;
	@Inject DownloadManager 		_downloadManager;
	@Inject NetworkUtils 			_networkUtils;
	@Inject AlertUtils 			_alertUtils;
	@Inject DistributionService 	_distributionService;
	@Inject NotificationHelper 	_notificationHelper;
	@Inject BitmapFactory 		_bitmapFactory;
	@Inject TrackerService 		_trackerService;
	@Inject BackgroundExecutor 	_executor;
	@Inject FileUtils 			_fileUtils;
	@Inject StreamFactory 		_streamFactory;
	@Inject StorageUtils 			_storageUtils;
	@Inject LoggingService 		_loggingService;
	@Inject PreferencesService 	_preferencesService;
	@Inject FolioPreviewProvider 	_folioPreviewProvider;
	/**
	 * Static, so one PersistenceManager is shared by all downloads; it is filled by the companion
	 * static-injection binding.
	 */
	@Inject static PersistenceManager 		_persistenceManager;

	/**
	 * Ensures the section collections are restored from _serializedPersistenceData only once; it
	 * also serves as the monitor that makes concurrent first callers wait for that restore.
	 */
	private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
	
	/**
	 * The full list of sections to download
	 */
	private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
	/**
	 * The section downloads are submitted to this collection when they become active.
	 * Only one section is downloaded at a time.
	 */
	private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);
	
	/**
	 * The Folio being downloaded
	 */	
    @DatabaseField(columnName="folioId", foreign=true)
    private Folio _folio;
    /**
     * False when the download was read back from the database, where the foreign folio field may
     * hold only its id; _getFolio then loads the full row once.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	/**
	 * Maps the last known progress to each section operation so that
	 * the progress handler can compute the deltas since the last update.
	 */
	private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();
	
	/**
	 * Critical object used to signal work completion to the main download thread.
	 */
	private final Object _workLock = new Object();

	/**
	 * Set under {@see _workLock} when the download thread is woken, so a wake-up that arrives
	 * before the thread waits is not lost.
	 */
	private boolean _workPending = false;
	
	/**
	 * The message from the server detailing
	 * how the user's download should be processed
	 */
	protected EntitlementVerificationResponse _er;
	
	/**
	 * This string is made from the serialized section queue and active collection 
	 * and is written to the DB
	 */
	@DatabaseField (columnName="serializedPersistenceData")
	protected String _serializedPersistenceData;
	
	/**
	 * This lock object is used for synchronizing database operations on the 
	 * local models so that they don't corrupt themselves or the database itself.
	 */
	private final Object _persistenceLock = new Object();	

	/**
	 * Once unpersist sets this, persist does nothing, so a late persist cannot write back a row
	 * that has been deleted.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	/**
	 * Indicates whether or not we are done awaiting the completion of the {@see preDownload} method.
	 */
	protected boolean _preDownloadComplete = false;
	
	/**
	 * This holds the exception that stopped the download, if any.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private Throwable _executionException = null;

	/**
	 * Guards writes to _executionException from the section done handler against the
	 * read-and-throw in checkForFailure.
	 */
	private final Object _exceptionLock = new Object();

	/**
	 * Created on each doWork run by acquireWifiLock and released in its finally block; it stays
	 * null when no context or WifiManager is available.
	 */
	private WifiManager.WifiLock _wifiLock = null;
	
	public BaseFolioDownload() {
		super(true);

		// Marks the download as one the user can cancel and pause, with progress measured against
		// known byte totals.
		this._isCancelable = true;
		this._isPausable = true;
		this._isDeterminate = true;
	}

	@Override
	public void postConstruct() {	
		super.postConstruct();

		// A download restored from the database in the CANCELLED state finishes that cancellation
		// on the executor: it resets the folio and then triggers completion with true, which
		// unpersists the row.
		if (getState().equals(OperationState.CANCELLED)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					_getFolio().reset(_key);
					try {
						BaseFolioDownload.this.triggerCompletion(true);
					} catch (OperationException e) {
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			});
		}
	}
	
	/**
	 * Setting the loaded flag stops _getFolio from replacing this folio with a database copy; the
	 * folio also becomes this operation's owner.
	 */
	public void setFolio(Folio folio) {
		this._folio = folio;
		this._haveLoadedFolio.set(true);
		this.setOwner(folio);
	}
	
	@Override
	public FolioDownloadProgress getProgress() {
		// Progress is built lazily under _progressLock, so the first read after a restore
		// recomputes it through resetProgress from the active section operations and the installed
		// sections.
		synchronized (this._progressLock) {
			if (super.getProgress() == null) {
				resetProgress();
			}

			return (FolioDownloadProgress) super.getProgress();
		}
	}

	@Override
	public void doWork() throws Throwable {
		try {
			_downloadManager.monitor(this);
			// Each run starts with the failure treated as non-terminal, whatever the previous run
			// left behind.
			synchronized (this._isFailureTerminalLock) {
				_isFailureTerminal = false;
			}
			
			// The Wi-Fi lock, network monitoring and the change handler are all undone in the
			// finally block, whether the run succeeds or throws.
			this.acquireWifiLock();
			this._networkUtils.monitorNetworkState();
			this._networkUtils.getNetworkChangedSignal().add(this._networkChangedHandler);
			
			if (!this._networkUtils.isOnline()) {
				throw new NetworkUnavailableException();
			}
			
			if (this._getFolio() == null) {
				throw new IllegalStateException("setFolio was never called for FolioDownload");
			}
			
			if(!this._getFolio().isCompatible()) {
				throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
												 "Attempting to downlaod a " + this._getFolio()
												 + " that is newer (V" + this._getFolio().getTargetViewerVersion()
												 + ") than this viewer (V" + MainApplication.VIEWER_VERSION
												 + ") supports.");
			}
			
			// Persists before any network work so the download survives a restart. The write
			// itself happens later on the executor.
			this.persist();
			this.checkForInterruption(false);
			this._getFolio().setInstalledVersion(_key, this._getFolio().getCurrentServerVersion());
			
			// A volume id is assigned only on the first run; a resumed download keeps writing to
			// the volume it started on.
			if (this._getFolio().getVolumeId() == null) {
				this._getFolio().setVolumeId(_key, this._storageUtils.getSelectedLocationVolumeId());
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", this._getFolio().getVolumeId());
			}else {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", this._getFolio().getVolumeId());
			}
			
			long startTime = System.currentTimeMillis();

			// Seeds the queue only when both collections are empty, so state restored from the
			// database is not duplicated. For example, a restore with 2 queued sections and 1
			// active section skips this step.
			if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
				this._getSectionQueue().addAll(this._getFolio().getSections().values());
			}
			
			// The loop runs until pre-download has completed and both the queue and the active
			// collection are empty; processQueue leaves both empty only when no section remains to
			// start.
			while (!this._preDownloadComplete
					|| _getSectionQueue().size() > 0 
					|| _getActiveSections().size() > 0) {
				this.preDownloadIfNecessary();
				
				// A pause raised inside processQueue is swallowed here so that the thread falls
				// through to the wait below instead of leaving doWork.
				if (this._preDownloadComplete) {
					try {
						this.processQueue();
					} catch (PausedException e) {
						// paused; keep waiting on the work lock until resumed
					}
				}
				
				// Waits only while pre-download is pending or a section is running. The loop on
				// _workPending absorbs spurious wake-ups and keeps a wake-up that arrived before
				// the wait. Clearing the flag inside the lock makes each wake-up count once.
				if (!this._preDownloadComplete || !_getActiveSections().isEmpty()) {
					synchronized (this._workLock) {
						while (!this._workPending) {
							this._workLock.wait();
						}
						this._workPending = false;
					}
				}
				
				// After each wake-up, checks for cancellation or pause, then rethrows any
				// exception a finished section recorded.
				this.checkForInterruption();
				this.checkForFailure();
			}
			
			this.postDownload();
			
			long endTime = System.currentTimeMillis();
			DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", this._getFolio().getId(), (endTime - startTime));
		} catch (Throwable e) {
			// Shows the error to the user if possible, then rethrows so the Operation base class
			// records the failure.
			this.handleDownloadException(e);
			throw e;
		} finally {
			this.releaseWifiLock();
			this._networkUtils.getNetworkChangedSignal().remove(this._networkChangedHandler);
			this._networkUtils.stopMonitoringNetworkState();
		}
	}

	private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException {
		// A pause during pre-download leaves _preDownloadComplete false, so the loop waits and
		// repeats pre-download after resume wakes it.
		if (!this._preDownloadComplete) {
			try {
				this.preDownload();
			} catch (PausedException e1) {
				// DO NOTHING
			}
		}
	}

	private void handleDownloadException(Throwable e) {
		// Show the exception in an alert if it's user-facing and we can
		if (e instanceof ViewerException) {
			// Only ViewerExceptions with a user-facing message lead to an alert, and any error
			// while showing it is swallowed.
			final ViewerException viewerException = (ViewerException)e;
			
			if (viewerException.getUserFacingErrorMessage() != null) {
				try {
					Activity activity = MainApplication.getCurrentActivity();
					
					// The alert is posted only when the current activity is a LibraryActivity that
					// has not disabled native alerts.
					if (activity instanceof LibraryActivity && !((LibraryActivity) activity).shouldDisableNativeAlert()) {
						// the alert has to be shown on the UI thread
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								String message = viewerException.getUserFacingErrorMessage();
								
								try {
									AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
									
									if (builder != null) {
										builder.setMessage(message);
										builder.setNegativeButton(R.string.alert_button_ok, null);
										AlertDialog dialog = builder.create();
										
										// Checked again on the UI thread, since the current
										// activity may have changed after the runnable was posted.
										if (MainApplication.getCurrentActivity() instanceof LibraryActivity) {
											dialog.show();
										}
									}
								} catch (Throwable ignored ) {
									// unable to display
								}
							}
						});
					}
				} catch (Throwable ignored) {
					// unable to display
				}
			}
		}
	}
	
	@Override
	public boolean cancel() {
		// After a successful cancel, every running section operation is cancelled. The work lock
		// is then signalled so the waiting download thread wakes and sees the cancellation in
		// checkForInterruption.
		if (super.cancel()) {
			for (Section section : this._getActiveSections()) {
				Operation<BaseSectionDownload.Progress> child = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
				
				if (child != null) {
					child.cancel();
				}
			}
			
			synchronized (this._workLock) {
				this._workPending = true;
				this._workLock.notifyAll();
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean suspend() {
		// A successful suspend is passed on to the current operation of each active section.
		if (super.suspend()) {
			for (Section section : this._getActiveSections()) {
				Operation<BaseSectionDownload.Progress> child = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
				
				if (child != null) {
					child.suspend();
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean pause() {
		// A pause with a recorded execution exception is reported by checkForFailure as a
		// recoverable error instead of as a pause.
		if (this._executionException == null) {
			// pauses caused by an execution exception are tracked as recoverable errors instead
			this.trackPaused();
		}
		
		if (super.pause()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD,
					 "[PAUSE] Foliodownload w/ ID %s, %d active sections",
					 this.getId(),
					 this._getActiveSections().size());
			
			for (Section section : this._getActiveSections()) {
				Operation<BaseSectionDownload.Progress> child = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
				
				if (child != null) {
					child.pause();
				}
			}
			
			// Writes the queue state so the paused download can continue after a restart.
			this.persistIfStarted();
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean resume() {
		// Cleared before super.resume so that the resumed run repeats pre-download, including the
		// entitlement check, and checkForFailure does not rethrow the old exception.
		this._preDownloadComplete = false;
		this._executionException = null;
		
		if (super.resume()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD,
					 "[RESUME] Foliodownload w/ ID %s, %d active sections",
					 this.getId(),
					 this._getActiveSections().size());

			// Only the state changes, to QUOTA_PENDING, while pre-download has not run again.
			this.updateProgress(this.getProgress()
								 .cloneForUpdate(null,
										 		 null,
										 		 null,
										 		 null,
										 		 null,
										 		 FolioDownloadProgress.State.QUOTA_PENDING));
			
			this.persistIfStarted();
			// Wakes the download thread, which goes back to preDownloadIfNecessary because the
			// flag was reset above.
			this.doMoreWork();
			
			return true;
		}
		
		return false;
	}
	
	public boolean addSection(Section section) {
		// Accepts only sections that belong to this folio and that the subclass agrees to
		// download.
		if (this._getFolio().getSections().values().contains(section) && this.shouldDownloadSection(section)) {			
			synchronized (this._getSectionQueue()) {
				boolean addSucceeded = this._getSectionQueue().add(section);
				// The requested total grows by the section's size whether or not the section was
				// queued before, e.g. 500 requested plus a 200-byte section gives 700;
				// PriorityBlockingQueue.add always returns true.
				this.updateRequestedBytesProgress(this.getProgress().getTotalRequestedBytes() + section.getDownloadSize());
				
				this.persistIfStarted();
				
				return addSucceeded;
			}
		}
		else {
			return false;
		}
	}
	
	public void persist() throws SQLException {		
		// Skipped once unpersisted. Otherwise serialization and the database write run later on
		// the executor, so the caller never blocks on the database.
		if (!this._unpersisted.get()) {
			this._executor.execute(new Runnable() {
				@Override
				public void run() {
					DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
					
					List<Collection<Section>> queues = new ArrayList<Collection<Section>>(2);
					
					// The section queue must come first and the active collection second, because
					// loadSerializedPersistenceData reads them back in that order.
					queues.add(0, _getSectionQueue());
					queues.add(1, _getActiveSections());
					
					try {
						_serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(queues);
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.DOWNLOAD, e,
								 "There was a problem serializing the Section collections for foliodownload [%s]",
								 BaseFolioDownload.this);
					}
					
					synchronized (_persistenceLock) {
						try {
							getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
						}
					}
				}
			});
		}
	}
	
	public void unpersist() throws SQLException {
		// getAndSet lets only the first call schedule the delete, and also blocks any later
		// persist.
		if (!this._unpersisted.getAndSet(true)) {
			this._executor.execute(new Runnable() {
				
				@Override
				public void run() {
					synchronized (_persistenceLock) {
						try {
							getInternalDao().delete((T) BaseFolioDownload.this);
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
						}
					}
				}
			});
		}
	}
	
	public Folio getFolio() {
		return _getFolio();
	}
	
	protected Folio _getFolio() {
		synchronized (_haveLoadedFolio) {
			// On the first call after a database restore, loads the full folio by the stored local
			// id. On SQLException the flag stays set, so the partial folio is kept and the load is
			// not retried.
			if (!_haveLoadedFolio.getAndSet(true)) {
				try {
					setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}

		return _folio;
	}
	
	/**
	 * Persists this download and resets the folio being downloaded.
	 */
	@Override
	protected void cleanUp() {
		try {
			this.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
		}
		
		// The folio is reset after the download's state has been queued for persisting.
		_getFolio().reset(_key);
	}
	
	@Override
	protected void triggerCompletion(boolean didComplete) throws OperationException {
		// The base class runs first so that getState below reflects the final state.
		super.triggerCompletion(didComplete);

		if (this.getState() == OperationState.CANCELLED) {
			this.trackCancel();
		}

		// The row is removed on completion, on any end state other than FAILED, or on a terminal
		// failure; a recoverable failure keeps the row so the download can be resumed later.
		if (didComplete || this.getState() != OperationState.FAILED || this.isFailureTerminal()) {
			try {
				this.unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}

	protected PriorityBlockingQueue<Section> _getSectionQueue() {
		// Every access triggers the one-time restore, so no caller sees the collections before the
		// persisted sections are loaded.
		this.loadSerializedPersistenceData();
		
		return this._sectionQueue;
	}

	protected Collection<Section> _getActiveSections() {
		this.loadSerializedPersistenceData();
		
		return this._activeSections;
	}

	/**
	 * This method calls {@see _persistenceUtils.readPersistedObjectCollection} once to restore the
	 * section queue and the active sections from {@see _serializedPersistenceData}, looking the
	 * Sections up in the database.
	 */
	private void loadSerializedPersistenceData() {
		synchronized (_haveLoadedQueues) {
			// The getAndSet runs inside the lock, so a second caller blocks until the first
			// restore finishes instead of seeing collections that are only partly filled.
			if (!_haveLoadedQueues.getAndSet(true)) {
				try {
					// don't bother trying to deserialize if it's empty or null...
					if (this._serializedPersistenceData != null && this._serializedPersistenceData.length() > 0) {
						byte[] objectStreamBytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
						ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(objectStreamBytes));
						
						/*
						 * The concrete queryable impl
						 */
						Queryable<Section> queryable = new Queryable<Section>() {
							
							@Override
							public Section queryForId(String id) throws SQLException {
								return Section.getDao().queryForId(id);
							}
						};
						
						// Reads the queue first and the active collection second, matching the
						// order persist writes them; sections are resolved by id through the
						// Section DAO.
						this._persistenceUtils.readPersistedObjectCollection(objectStream, this._sectionQueue, queryable);
						this._persistenceUtils.readPersistedObjectCollection(objectStream, this._activeSections, queryable);
						
						objectStream.close();
					}
				} catch (IOException e) {
					// On a read error the collections may stay empty or partly filled and the
					// restore is not retried; if both are empty, doWork seeds the queue again from
					// the folio's sections.
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				}
			}	
		}
	}

	private void acquireWifiLock() {
		Context context = MainApplication.getAppContext();
		
		if (context != null) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			if (wifi != null) {
				// A new full-mode lock, tagged with the DOWNLOAD log category name, is created on
				// each call; the isHeld check only applies to this fresh lock.
				this._wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
				
				if (!this._wifiLock.isHeld()) {
					this._wifiLock.acquire();
				}
			}
		}
	}
	
	private void releaseWifiLock() {
		if (this._wifiLock != null && this._wifiLock.isHeld()) {
			this._wifiLock.release();
		}
	}

	/**
	 * This is the part of doWork that runs before the sections are downloaded.  It verifies that
	 * the download is allowed and entitled, checks the folio format version and the free space,
	 * and retrieves the manifest and metadata for the folio.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void preDownload() throws FolioDownloadException,
							   		  MetadataRetrievalFailedException,
							   		  SectionDownloadException,
							   		  PausedException,
							   		  InterruptedException, IOException {		
		this.checkForInterruption(true);
		
		// Download permission, entitlement, manifest and metadata requests start at once on the
		// executor. The format and space check is started only after the entitlement response has
		// updated the folio.
		FutureTask<Boolean> preVerify = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return _distributionService.verifyDownloadAllowed();
			}
		});
		
		FutureTask<EntitlementVerificationResponse> verify = new FutureTask<EntitlementVerificationResponse>(new Callable<EntitlementVerificationResponse>() {
			@Override
			public EntitlementVerificationResponse call() throws Exception {
				return _distributionService.verifyEntitlement(_getFolio());
			}
		});
				
		FutureTask<FolioDownloadException> checkFormatVersion = new FutureTask<FolioDownloadException>(new Callable<FolioDownloadException>() {
			@Override
			public FolioDownloadException call() throws Exception {
				FolioDownloadException ret = null;
				
				// Order of checks: format version against the minimum, then a writable storage
				// location for the folio's volume, then free space on the filesystem holding the
				// folio root's parent.
				if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
					ret = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
							 "Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion() +
							 ") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
				} else {
					StorageLocation location = _storageUtils.getLocation(_folio.getVolumeId());
					
					if (location != null && location.canWrite()) {
						StatFs sdCardStats = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
						long availableBytes;
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
						    // The int getters are multiplied as long to avoid overflow: 1,000,000
						    // free blocks of 4096 bytes is 4,096,000,000, more than
						    // Integer.MAX_VALUE.
						    availableBytes = (long) sdCardStats.getAvailableBlocks() * sdCardStats.getBlockSize();
						}
						else {
							// the long variants are available from API 18 on
							availableBytes = (long) sdCardStats.getAvailableBlocksLong() * sdCardStats.getBlockSizeLong();
						}
						
						// Compares free space with the whole folio's download size, not just the
						// sections that were requested.
						if (availableBytes < _getFolio().getDownloadSize()) {
							ret = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
										  "There is not enough space to download " + _getFolio());
						}
					} else {
						ret = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
														 "External storage is not present! Cannot download content.");
					}
				}
				return ret;
			}
		});
		
		FutureTask<FolioDescriptor> manifest = this.getManifestFuture();
		FutureTask<FolioDescriptor> metadata = this.getMetadataFuture();
		this._executor.execute(verify);
		this._executor.execute(preVerify);
		this._executor.execute(manifest);
		this._executor.execute(metadata);
		
		try {
			// Blocks until the permission check finishes; false fails the download before the
			// entitlement result is read.
			boolean preVerified = preVerify.get();
			
			if (!preVerified) {
				throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, "It appears that this publisher account has run out of downloads.");
			}
			
			this.checkForInterruption(true);
			this._er = verify.get();
			this.checkForInterruption(true);

			if (this._er == null) {
				throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the " + this._getFolio() + " does not appear to be valid");
			}
			
			// The entitlement's descriptor is merged before the format and space check runs, so
			// that check sees the updated folio.
			this._getFolio().updateWith(_key, _er.folioDescriptor);

			this._executor.execute(checkFormatVersion);
			this.checkForInterruption(true);
			FolioDownloadException ex = checkFormatVersion.get();
			
			if (ex != null) {
				throw ex;
			}
			
			this.checkForInterruption(true);
			// Sums the queued sections. For example, queued sizes of 100 and 250 give 350, which
			// becomes the requested total only if no positive total was already set by addSection.
			long requestedSize = 0;
			
			for (Section section : this._getSectionQueue()) {
				requestedSize += section.getDownloadSize();
			}
			
			this.updateProgress(this.getProgress()
									 .cloneForUpdate(this._getFolio().getDownloadSize(),
											 		 this.getProgress().getTotalRequestedBytes() <= 0 ? requestedSize : null,
											 		 null,
											 		 null,
											 		 null,
											 		 FolioDownloadProgress.State.METADATA));
			
			this.trackStartResume();

			// The manifest and metadata have been loading since the tasks were started, so get
			// blocks only if they are not done yet.
			FolioDescriptor thisManifest = manifest.get();
			this.checkForInterruption(true);
			
			if (thisManifest == null) {
				ManifestRetrievalFailedException e = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
				this.trackFailure(e);
				throw e;
			}
			
			this._getFolio().updateWith(_key, thisManifest);
			this.checkForInterruption(true);

			FolioDescriptor thisMetadata = metadata.get();
			this.checkForInterruption(true);
			
			if (thisMetadata == null) {
				MetadataRetrievalFailedException e = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
				this.trackFailure(e);
				throw e;
			}
			
			this._getFolio().updateWith(_key, thisMetadata);
		} catch (ExecutionException e) {
			// Illegal-argument, manifest and metadata failures are tracked and rethrown unwrapped;
			// any other cause is only logged, and pre-download goes on.
			Throwable cause = e.getCause();
			
			if (cause instanceof IllegalArgumentException) {
				this.trackFailure(cause);
				throw (IllegalArgumentException) cause;
			} else if (cause instanceof ManifestRetrievalFailedException) {
				this.trackFailure(cause);
				throw (ManifestRetrievalFailedException) cause;
			} else if (cause instanceof MetadataRetrievalFailedException) {
				this.trackFailure(cause);
				throw (MetadataRetrievalFailedException) cause;
			}
			
			DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
		}
		
		this.checkForInterruption(true);
		
		// The updated folio is written on the executor without waiting for the result.
		this._executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					BaseFolioDownload.this._getFolio().persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
				}
			}
		});
		
		this.preDownloadExtra();
	}
	
	/**
	 * A subclass that overrides this must set _preDownloadComplete, or doWork keeps calling
	 * preDownload.
	 */
	protected void preDownloadExtra() {
		this.updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		this._preDownloadComplete = true;
	}
	
	/**
	 * Constructs and returns the manifest retriever for the folio.
	 * @throws ManifestRetrievalFailedException 
	 */
	private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
		return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
			@Override
			public FolioDescriptor call() throws Exception {
				return BaseFolioDownload.this._distributionService.retrieveManifest(_folio);
			}
		});
	}
	
	private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
		return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
			@Override
			public FolioDescriptor call() throws Exception {
				return BaseFolioDownload.this._distributionService.retrieveMetadata(_folio);
			}
		});
	}
	
	/**
	 * This method implements conventional processing for a downloaded folio,
	 * it sends the server an acknowledgement that the download has completed and 
	 * sets the related parameters on {@see _folio}.
	 * @throws FolioDownloadException
	 */
	protected void postDownload() throws FolioDownloadException {
		// The NONCE state covers the report to the server, which uses the nonce from the
		// entitlement response stored by preDownload.
		this.updateProgressState(FolioDownloadProgress.State.NONCE);

		if (!this._distributionService.sendDownloadComplete(this._getFolio(), this._er.downloadCompleteNonce)) {
			throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
		}
		
		this.updateProgressState(FolioDownloadProgress.State.COMPLETED);
		
		this.trackComplete();

		// The folio is marked installed and viewable only after the server has accepted the
		// completion report.
		this._getFolio().setInstalled(_key, true);
		this._getFolio().setViewable(_key, true);
	}
	
	/**
	 * This method is called in {@see doWork} and starts or resumes section downloads
	 * until a section is active or the queue is empty.  The handlers added to the
	 * section downloads wake the download thread via the {@see workLock} when they finish.
	 * 
	 * @throws InterruptedException
	 */
	private void processQueue() throws InterruptedException {
		this.checkForInterruption(true);
		
		synchronized (this) {
			if (!_getActiveSections().isEmpty()) {
				for (Section section : _getActiveSections()) {
					Operation<BaseSectionDownload.Progress> op = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
					
					// For each active section: without an operation a new download starts; an
					// inactive operation is watched again and resumed; an active one, for example
					// after a restore, only gets its handlers attached again.
					if (op == null) {
						this.downloadSection(section);
					}
					else if (!op.isActive()) {
						this.watchOperation(section);
						op.resume();
					}
					else {
						this.watchOperation(section);
					}
				}
			}
						
			// Keeps at most one active section, matching the capacity of 1 of the
			// ArrayBlockingQueue; the loop condition stops add from being called on a full queue,
			// where it would throw.
			while (_getActiveSections().size() < 1) {
				Section section;
				
				synchronized (this._getSectionQueue()) {
					section = this._getSectionQueue().poll();
				}
	
				if (section == null) {
					return;
				}
				else if (!this.shouldDownloadSection(section)) {
					// A queued section the subclass no longer wants is dropped from the queue for
					// good.
					continue;
				}
				
				_getActiveSections().add(section);
							
				Operation<BaseSectionDownload.Progress> op = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();

				if (op != null) {
					this.watchOperation(section);
					op.resume();
				}
				else {
					this.downloadSection(section);
				}
			}
		}
		
		try {
			// Reached only when a section is active; the early return on an empty queue skips this
			// persist.
			this.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE,
					 e,
					 "There was a problem persisting the queue changes for foliodownload [%s]",
					 BaseFolioDownload.this);
		}
	}
	
	/**
	 * This method adds the progress and done handlers to the current
	 * section download operation of the provided Section.
	 * @param section
	 */
	protected void watchOperation(Section section) {
		Operation<BaseSectionDownload.Progress> op = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();

		// Only BaseSectionDownload operations report progress and completion back to this
		// download.
		if (op instanceof BaseSectionDownload) {
			((BaseSectionDownload) op).getProgressSignal().add(this._progressHandler);		
			((BaseSectionDownload) op).getWorkDoneSignal().add(this._doneHandler);
		}
	}
	
	/**
	 * This method wakes the download thread waiting on the {@see workLock}
	 * so that it processes more work.
	 */
	private void doMoreWork() {
		synchronized (this._workLock) {
			// A single notify suffices because the doWork thread is the only waiter on _workLock;
			// the flag keeps the signal if that thread is not waiting yet.
			this._workPending = true;
			this._workLock.notify();
		}
	}

	/**
	 * This method copies the total, downloaded, extracted and validated
	 * byte counts of the given progress into this download's progress.
	 * @param dp
	 */
	private void updateDownloadProgress(DownloadProgress dp) {
		synchronized (this._progressLock) {
			// The progress handler passes this download's own progress here, so the total stays
			// the same and only the downloaded, extracted and validated counts change.
			this.updateProgress(this.getProgress().cloneForUpdate(dp.getTotalBytes(),
																  null,
																  dp.getBytesDownloaded(),
																  dp.getBytesExtracted(),
																  dp.getBytesValidated(),
																  null));
		}
	}
	
	
	protected void updateProgressState(FolioDownloadProgress.State state) {
		synchronized (this._progressLock) {
			this.updateProgress(this.getProgress().cloneForUpdate(null,
																  null,
																  null,
																  null,
																  null,
																  state));
		}
	}
	
	/**
	 * Updates the total number of bytes requested to be downloaded (the sum of 
	 * all the Section sizes that this object is configured to download).
	 * @param requestedBytes
	 */
	protected void updateRequestedBytesProgress(long requestedBytes) {
		synchronized (this._progressLock) {
			this.updateProgress(this.getProgress().cloneForUpdate(null,
					  requestedBytes,
					  null,
					  null,
					  null,
					  null));
		}
	}
	
	/**
	 * This method pauses the download and throws the execution exception if one was recorded.
	 * 
	 * @throws Throwable
	 */
	private void checkForFailure() throws Throwable {
		// Reaching this check in the FAILED state means the loop outlived its own failure, which
		// is reported as an illegal state.
		if (this.getState() == OperationState.FAILED) {
			throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
		}
		
		synchronized (this._exceptionLock) {
			if (this._executionException == null) {
				return;
			}
	
			// Pauses first, so pause skips trackPaused because the exception is set; then reports
			// a recoverable error and throws out of doWork.
			this.pause();
			
			// all throwables here are treated as recoverable
			this.trackRecoverableError(this._executionException);
			
			throw this._executionException;
		}
	}

	/**
	 * This resets the {@see getProgress()} object to reflect the last known good values
	 * of the active section downloads and the installed sections.
	 */
	private void resetProgress() {		
		// Downloaded bytes are the sum of the active operations' current counts plus the sizes of
		// the installed sections. For example, an active section at 300 plus installed sections of
		// 1000 and 500 gives 1800.
		FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());
		long downloaded = 0;
	
		for (Section section : _getActiveSections()) {
			// Sections restored from the database are linked back to this folio before their
			// operations are read.
			section.associateFolio(_getFolio());
			
			if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
				BaseSectionDownload op = (BaseSectionDownload) section.getCurrentStateChangingOperation();
				
				BaseSectionDownload.Progress opProgress = op.getProgress();
	
				downloaded += opProgress.getBytesDownloaded();
				
				/*
				 * Remember the progress so that later updates of this
				 * operation are handled as deltas.
				 */
				_operationProgress.put(op, opProgress);
			}
		}
	
		for (Section section : this._getFolio().getSections().values()) {
			if (section.isInstalled()) {
				downloaded += section.getDownloadSize();
			}
		}
		
		progress.setBytesDownloaded(downloaded);
		
		setProgress(progress);
	}
	
	/**
	 * This method persists this download if it has been started.
	 */
	protected void persistIfStarted() {
		// Persists only once the operation has started, so changes made before doWork are not
		// written early.
		if (this._started.get()) {
			try {
				this.persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}
	
	public String getFolioName() {
		return this._getFolio().getMagazineTitle() + ": " + this._getFolio().getProductId() + ": " + this._getFolio().getIssueId();
	}
	
	protected abstract void downloadSection(Section section);
	public abstract Dao<T, String> getInternalDao() throws SQLException;
	protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> op);
	protected abstract boolean shouldDownloadSection(Section section);
	protected abstract void trackCancel();
	protected abstract void trackComplete();
	protected abstract void trackFailure(Throwable exception);
	protected abstract void trackPaused();
	protected abstract void trackPausedByAnotherDownload();
	protected abstract void trackRecoverableError(Throwable exception);
	protected abstract void trackStartResume();

	private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {
		
		@Override
		public void onDispatch(NetworkInfo info) {
			// preference that allows downloading over metered networks
			boolean wifiEnabled = BaseFolioDownload.this._preferencesService.getBoolean(R.string.library_download_metered_key, false);
			
			// When downloads on metered networks are not allowed and the new network is metered,
			// an exception is recorded and the download pauses. Because the exception is set
			// first, pause skips trackPaused and checkForFailure rethrows this exception.
			if (!wifiEnabled && BaseFolioDownload.this._networkUtils.isNetworkMetered()) {
				BaseFolioDownload.this._executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
				BaseFolioDownload.this.pause();
			}
		}
	};
	
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
		
		@Override
		public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> op) {
			long oldDownloaded, oldExtracted, oldValidated;
			final BaseSectionDownload.Progress opProgress = _operationProgress.get(op);

			if (opProgress != null) {
				oldDownloaded	= opProgress.getBytesDownloaded();
				oldExtracted	= opProgress.getBytesExtracted();
				oldValidated	= opProgress.getBytesValidated();
			} else {
				oldDownloaded	= 0;
				oldExtracted	= 0;
				oldValidated	= 0;
			}

			long diffDownloaded	= op.getProgress().getBytesDownloaded() - oldDownloaded;
			long diffExtracted	= op.getProgress().getBytesExtracted() - oldExtracted;
			long diffValidated	= op.getProgress().getBytesValidated() - oldValidated;

			final FolioDownloadProgress progress = getProgress().cloneForUpdate(null,
					null,
					getProgress().getBytesDownloaded() + diffDownloaded,
					getProgress().getBytesExtracted() + diffExtracted,
					getProgress().getBytesValidated() + diffValidated,
					null);

			/**
			 * Keep a copy of the operation's progress so that the next
			 * update can compute its own deltas.
			 */ 
			_operationProgress.put(op, op.getProgress().clone());

			// Applied only while this download is ACTIVE. The baseline above has already moved, so
			// bytes reported in any other state are not added later.
			if (OperationState.ACTIVE.equals(getState())) {
				updateDownloadProgress(progress);
			}
		}
	};
	
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {

		@Override
		public void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
			synchronized (_exceptionLock) {
				// Only a failing operation sets the exception, which checkForFailure then rethrows
				// on the download thread.
				if (operation.getThrowable() != null) {
					_executionException = operation.getThrowable();
				}
			}

			// Handlers are removed so that watchOperation can attach them again when the section
			// is resumed.
			operation.getWorkDoneSignal().remove(_doneHandler);
			operation.getProgressSignal().remove(_progressHandler);
			
			// drop the finished section from the active ones and requeue it if the download failed
			if (operation.isFailureTerminal() || BaseFolioDownload.this._executionException == null) {
				// On success, or on a terminal failure, the section leaves the active collection,
				// and a terminal failure sends its owner back to the queue. A recoverable failure
				// keeps the section active, so processQueue resumes the same operation.
				_getActiveSections().remove(((BaseSectionDownload) operation).getSection());
				_operationProgress.remove(operation);
				
				if (BaseFolioDownload.this._executionException != null) {
					_getSectionQueue().add((Section) operation.getOwner());
				}
			}
			
			onSectionDownloadDone(operation);
			// Wakes the download thread to start the next section or rethrow the recorded failure.
			doMoreWork();
		}
	};
}
