package com.elretor.zombie.library.operation;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.FolioPart;
import com.elretor.zombie.model.OtherFolioPart;
import com.elretor.zombie.model.vo.DownloadPriority;
import com.elretor.zombie.persistence.ModelObjectCache;
import com.elretor.zombie.persistence.Persistable;
import com.elretor.zombie.persistence.PostConstruct;
import com.elretor.zombie.signal.SignalFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * The section download operation class uses the hierarchal download content 
 * download functionality provided by the BaseSectionDownload superclass to
 * extend download/progress functionality that is specific to downloading 
 * content when an section is initially installed.
 */
@DatabaseTable
public class SectionDownload
extends BaseSectionDownload<SectionDownload>
implements Persistable, PostConstruct {

	/** handle to data access object, used for persisting this object */
	private static Dao<SectionDownload, String> _dao = null;

	/** 
	 * Gets the data access object for this class, used for persisting this 
	 * object, and handles lazy instantiation of the object.
	 * @return the data access object
	 */
	public static Dao<SectionDownload, String> getDao() throws SQLException {
		// Created on first use and then shared by every SectionDownload instance.
		if (_dao == null)
			_dao = _persistenceManager.createDao(SectionDownload.class);
		return _dao;
	}

	/** boolean flag used for signaling high-priority downloads to finish,
	 *  set in preDownloadSection when a high priority part is pending */
	private boolean _shouldNotifyHighPriorityDone = false;

	/**
	 * SectionDownload instances should never be constructed. 
	 * Instances are built by Dao instances.
	 */
	SectionDownload()
	{
	}

	/**
	 * Suspends the other active downloads and rebuilds the download queue so
	 * that the given article is downloaded first.
	 * @return false if the folio is not viewable, true otherwise
	 */
	boolean reprioritizeArticle (final Article prioritizedArticle) {
		// Stays true even when nothing is changed, for example when the article is already
		// installed or already next in the queue; only a non-viewable folio gives false.
		boolean didReprioritize = true;

		//Don't reprioritize for any folios that are not viewable
		if (!_getSection().getFolio().isViewable()) {
			didReprioritize = false;
		}
		else 
		{			
			if (!prioritizedArticle.isInstalled()) {
				// This is a reference comparison, so nothing is reordered when this exact article
				// is already at the head of the queue.
				if (_downloadQueue.peek() != prioritizedArticle) {
					// Stored before any download is paused, so the field is already set by the
					// time resume() runs below.
					_prioritizedArticle = prioritizedArticle;

					//---------------------------------------------
					//---------- pause other active downloads 
					//---------------------------------------------
					synchronized (_activeDownloads) {
						FolioPart<?> activeDownload;
						// Becomes true when the prioritized article is itself running and is
						// neither cancelled nor suspended, so it is kept going instead of being
						// suspended.
						boolean isPrioritizedActive = false;
						Iterator<FolioPart<?>> iter = _activeDownloads.iterator();
						while (iter.hasNext()) {
							activeDownload	= iter.next(); 
							Operation opsUnderway = activeDownload.getCurrentStateChangingOperation();
							if (activeDownload.equals(prioritizedArticle) && opsUnderway != null &&
									(!opsUnderway.isCancelled()) && (!opsUnderway.isSuspended())) {
								isPrioritizedActive = true;
							} else if (opsUnderway != null) {
								// Every other running part is suspended; because the active set is
								// cleared next, the queue rebuild below puts it back in the queue.
								opsUnderway.suspend();
							}
						}

						//for consistency later on, we want to make sure that the active queue is
						//pause to single prioritized article
						_activeDownloads.clear();
						// After this block the active set is either empty or holds only the
						// prioritized article.
						if (isPrioritizedActive) {
							if (!prioritizedArticle.getCurrentStateChangingOperation().isActive()) {
								prioritizedArticle.getCurrentStateChangingOperation().resume();
							}
							_activeDownloads.add(prioritizedArticle);
						}
					}

					//---------------------------------------------------------------
					//---------- pause folio download and recreate download queue
					//---------------------------------------------------------------
					synchronized (_activeDownloads) {
						// Locks are taken in the same order as in preDownloadSection: active set
						// first, then queue.
						synchronized (_downloadQueue) {
							// Paused while the queue is rebuilt; resume() at the end restarts
							// downloading from the new queue.
							setState(OperationState.PAUSED);

							_downloadQueue.clear();
							for (FolioPart<?> partProgress : getSection().getPartsMap().values()) {
								if (!partProgress.isInstalled() && !_activeDownloads.contains(partProgress)) {
									_downloadQueue.add(partProgress);
								}
							}
						}
					}

					//lower the number of simultaneous downloads to 1, so that the 
					// prioritized article can get all the download bandwidth.
					NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
					// The limit of 1 set just above is not restored anywhere in this class.
					resume();
				}
			}
		}
		return didReprioritize;
	}

	/* ============================= INSTANCE FIELDS =============================== */
	/** The signal that gets dispatched when high priority parts are done. */
	private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal; 

	/** 
	 * Gets the _highPriorityDoneSignal signal for this object.
	 * @return a signal that will be dispatches when high priority parts are done.
	 */
	public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal() {
		return _highPriorityDoneSignal;
	}

	/* ============================= IMPLEMENTATION: PostConstruct =============================== */
	/** 
	 * Provides additional initialization of the section download that occurs 
	 * after the object is instantiated, but before it is returned to the caller.
	 * Puts this object in the ModelObjectCache for the dao if it has an id.
	 */
	@Override
	public void postConstruct() {
		// Only instances that already have an id are cached; a cache failure is logged and
		// construction continues.
		if (getId() != null) {
			try {
				ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
				cache.silentPut(SectionDownload.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
			}
		}

		super.postConstruct();
		// The signal is created after super.postConstruct(), so getPriorityDownloadDoneSignal
		// returns null until then.
		_highPriorityDoneSignal = _signalFactory.createSignal();
	}

	/* ============================= IMPLEMENTATION: Persistable =============================== */
	/** 
	 * Gets the data access object for this class.
	 * @return the data access object for this class.
	 */
	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException {
		return SectionDownload.getDao();
	}

	/* ==================== BEGIN: template callback methods =================== */
	/** 
	 * Persists this download, updates the section's installed version and
	 * rebuilds the download queue from the parts that are not yet installed.
	 */
	@Override
	protected void preDownloadSection() {
		try {
			//---------- persist and update section's installed version ----------
			//----- persist, so if app shuts down we know it is a installed 
			//      folio, so on app restart it is treated as such

			persist();
			// If persist() throws, the installed version is not updated and the queue is not
			// rebuilt.
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

			synchronized (_activeDownloads) {
				synchronized (_downloadQueue) {
					// The queue holds every part that is not installed and not already
					// downloading.
					_downloadQueue.clear();
					for (FolioPart<?> partProgress : getSection().getPartsMap().values()) {
						if (!partProgress.isInstalled() && !_activeDownloads.contains(partProgress)) {
							_downloadQueue.add(partProgress);
						}
					}

					// Decided once per download start; notifyOthersPartDone only ever clears it.
					_shouldNotifyHighPriorityDone = hasHighPriorityPart();
				} 
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, 
					"SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}
	/** 
	 * dispatches the high priority done signal once no high priority parts remain
	 */
	@Override
	protected void notifyOthersPartDone () {
		if (_shouldNotifyHighPriorityDone) {
			// The flag is cleared before the dispatch, so the signal fires at most once per
			// preDownloadSection.
			if (!hasHighPriorityPart()) {
				_shouldNotifyHighPriorityDone = false;
				_highPriorityDoneSignal.dispatch(null);
			}
		}
	}

	/**
	 * True if any active part or the head of the queue is high priority; parts further back are
	 * not checked. Example: a queue of [low, high] with nothing active gives false.
	 */
	private boolean hasHighPriorityPart() {
		synchronized (_activeDownloads) {
			for (FolioPart<?> activeDownload : _activeDownloads) {
				if (isHighPriorityPart(activeDownload)) {
					return true;
				}
			}
		}
		synchronized (_downloadQueue) {
			FolioPart<?> nextDownload = (FolioPart<?>) _getDownloadQueue().peek();
			if (nextDownload != null && isHighPriorityPart(nextDownload)) {
				return true;
			}
		}
		return false;
	}

	private boolean isHighPriorityPart(FolioPart<?> part) {
		// High priority means an explicit HIGH priority, any OtherFolioPart, or the article at
		// index 0.
		return part.getDownloadPriority().equals(DownloadPriority.HIGH)
				|| part instanceof OtherFolioPart
				|| (part instanceof Article && ((Article)part).getIndex() == 0);
	}
	/* ==================== END: template callback methods =================== */


}
