/*
 * Downloads a folio section by section as a persistable operation on top of BaseFolioDownload. It
 * starts a SectionDownload for each section that is not installed. Article prioritization goes
 * straight to a running SectionDownload once pre-download is done, and is queued before that, with
 * the queue flushed by preDownloadExtra. When a section's priority download signals done, the
 * folio is marked viewable and persisted on the background executor. The remaining overrides turn
 * lifecycle events and failure causes into tracker service calls.
 */
package com.elretor.zombie.library.operation;

import com.google.common.base.MoreObjects;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.analytics.AnalyticsFolioDownloadErrorType;
import com.elretor.zombie.analytics.AnalyticsFolioDownloadPathingState;
import com.elretor.zombie.analytics.PurchaseType;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.operation.exceptions.FolioDownloadException;
import com.elretor.zombie.library.operation.exceptions.ManifestRetrievalFailedException;
import com.elretor.zombie.library.operation.exceptions.MetadataRetrievalFailedException;
import com.elretor.zombie.library.operation.exceptions.SectionDownloadException;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Section;
import com.elretor.zombie.persistence.ModelObjectCache;
import com.elretor.zombie.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {
	private static Dao<FolioDownload, String> _dao = null;

	private Article _lastPrioratized = null;

	private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

	/**
	 * The DAO is created on the first call using the static persistence manager, which must
	 * already be injected; later calls reuse it for every FolioDownload.
	 */
	public static Dao<FolioDownload, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioDownload.class);
		}

		return _dao;
	}

	@Override
	public void postConstruct() {
		// Only an instance that already has an id is registered in the DAO's object cache, before
		// the base setup runs; a SQLException is only logged.
		if (getId() != null) {
			try {
				((ModelObjectCache)getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
			}
		}
		super.postConstruct();
	}

	/**
	 * Returns true when the article is already the last prioritized one, or when the folio is
	 * viewable, in which case the article is handed to an active SectionDownload of its active
	 * section after pre-download, or queued otherwise. A folio that is not viewable gives false
	 * and nothing is queued.
	 */
	public boolean prioritizeArticle(Article article) {
		// if the article is part of a section that is actively downloading, reprioritize it there.
		// else, add it to the pending queue.
		boolean prioritizationSuccess = false;

		if (article == _lastPrioratized)
			// Article already prioritized
			prioritizationSuccess = true;
		else if (_getFolio().isViewable()) {
			if (_preDownloadComplete) {
				Section section = article.getSection();
				if (_getActiveSections().contains(section)) {
					Operation currentOp = section.getCurrentStateChangingOperation();
					if (currentOp instanceof SectionDownload && currentOp.isActive()) {
						_lastPrioratized = article;
						((SectionDownload)currentOp).reprioritizeArticle(article);

						prioritizationSuccess = true;
					}
				}
			}

			if (prioritizationSuccess == false) {
				// Removing before adding moves a repeated article to the tail, so each article is
				// queued once; for example [A, B] becomes [B, A] when A is asked for again.
				_pendingPrioritizedArticleQueue.remove(article);
				_pendingPrioritizedArticleQueue.add(article);

				prioritizationSuccess = true;
			}
		}

		return prioritizationSuccess;
	}

	// The following methods are just plumbing for ORMLite
	@Override
	public Dao<FolioDownload, String> getInternalDao() throws SQLException {
		return getDao();
	}
	// Plumbing end

	@Override
	protected void preDownloadExtra() {
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);

		_preDownloadComplete = true;

		// Queued articles are flushed into the operation of the first active section in iteration
		// order; with no active section the queue is kept.
		if (_getActiveSections().size() > 0) {
			prioritizePendingArticles((SectionDownload)((Section)_getActiveSections().toArray()[0]).getCurrentStateChangingOperation());
		}
	}

	@Override
	protected boolean shouldDownloadSection(Section section) {
		return !section.isInstalled();
	}

	@Override
	protected void downloadSection(Section section) {
		Operation sectionDownloadOperation = _operationFactory.createSectionDownload(section);
		// Watching before start attaches the priority-done handler before the new operation runs
		// on the executor; a DoubleStartException is only logged.
		watchOperation(section);

		try {
			sectionDownloadOperation.start(_executor);
		} catch (DoubleStartException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
		}
	}

	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) { }

	@Override
	protected void watchOperation(Section section)
	{
		super.watchOperation(section);

		Operation sectionDownloadOperation = section.getCurrentStateChangingOperation();

		if (sectionDownloadOperation instanceof SectionDownload) {
			((SectionDownload) sectionDownloadOperation).getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
		}
	}

	private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void ignored) {
			// Only a dispatch while the folio is not yet viewable acts, and the database write
			// runs on the background executor, logging any failure.
			if (!_getFolio().isViewable()) {
				// Priority download is done: mark the folio viewable and persist it in the background.
				_getFolio().setViewable(_key, true);

				final Folio folioToPersist = _getFolio();
				Runnable persistTask = new Runnable() {
					@Override
					public void run() {
						try {
							folioToPersist.persist();
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
						}
					}
				}; 

				_executor.execute(persistTask);
			}
		}
	};

	private void prioritizePendingArticles(SectionDownload sectionDownload) {
		// go through the pending article queue, and prioritize the articles.
		synchronized (_pendingPrioritizedArticleQueue) {
			// Each queued article is reprioritized in queue order, and the tail becomes
			// _lastPrioratized so that a repeat request for it returns at once. The queue is
			// cleared even when sectionDownload is null, which drops the pending requests.
			if (!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null) {
				for (Article article : _pendingPrioritizedArticleQueue) {
					sectionDownload.reprioritizeArticle(article);
				}

				_lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
			}

			_pendingPrioritizedArticleQueue.clear();
		}
	}

	@Override
	protected void trackStartResume() {
		Folio folio = _getFolio();
		// No active sections and zero bytes counts as a fresh start, which stores the entitlement
		// type on the folio before tracking; anything else is a resume.
		if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded()==0) {
			PurchaseType type = PurchaseType.calculateDownloadEntitlementType(folio);
			folio.setDownloadEntitlementType(_key, type.getViewerPurchaseTypeNotation());

			_trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), type, folio.getSubscriberId(), folio.getSubscriberType());
		} else {
			_trackerService.trackFolioDownloadResume(folio.getId());
		}
	}

	@Override
	protected void trackComplete() {
		Folio folio = _getFolio();
		_trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
	}

	@Override
	protected void trackFailure(Throwable cause) {
		AnalyticsFolioDownloadErrorType errorType;
		// NETWORK_UNAVAILABLE maps to a network error, INTERNAL_SERVER_ERROR or PARSE_ERROR to a
		// fulfillment error, and any other code or cause to a viewer error.
		if (cause instanceof MetadataRetrievalFailedException || cause instanceof ManifestRetrievalFailedException) {
			ViewerExceptionCode code = ((ViewerException)cause).getErrorCode();

			if (code == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
				// Network problems
				errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
			} else if (code == ViewerExceptionCode.INTERNAL_SERVER_ERROR || code == ViewerExceptionCode.PARSE_ERROR) {
				// Bad data
				errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
			} else {
				// Any other issue we'll attribute to bugs in the code.
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
			}
		} else {
			errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
		}

		_trackerService.trackFolioDownloadFailed(_getFolio(), errorType);
	}

	@Override
	protected void trackCancel() {
		// This is the opposite of the fresh-start test, so a cancel before any section or byte was
		// fetched is not reported.
		if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded()>0) {
			_trackerService.trackFolioDownloadCancelled(_getFolio());
		}
	}

	@Override
	protected void trackRecoverableError(Throwable cause) {
		AnalyticsFolioDownloadErrorType errorType = null;

		if (cause instanceof SectionDownloadException) {
			SectionDownloadException sde = (SectionDownloadException) cause;

			switch (sde.getErrorCode()) {
			case NETWORK_UNAVAILABLE:
				errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
				break;
			case UNKNOWN_ERROR:
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
				break;
			case FULFILLMENT_ERROR:
				errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
				break;
			case SD_FILESYSTEM_ERROR:
			case NO_FREE_DISK_SPACE:
				errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
				break;
			default:
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
			}
		}
		else if (cause instanceof FolioDownloadException) {
			// Any other code returns without tracking; causes of other types reach the fallback
			// below with a null type.
			if (((FolioDownloadException)cause).getErrorCode() == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
			} else {
				return;
			}
		}

		// Anything not classified above counts as a viewer error
		errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);

		_trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
	}

	@Override
	protected void trackPaused() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
	}

	@Override
	protected void trackPausedByAnotherDownload() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
	}
}
