/*
 * Runs folio downloads one at a time from a deque whose head is the running download. Monitoring
 * an active download, or starting one from outside the queue, pauses the current head and pushes
 * the new download to the front. When the head finishes, the done handler pops it and resumes or
 * starts the next entry, dropping any entry that will not start. The done, progress and change
 * handlers are attached to the head and removed when it is paused, finished or dropped. All
 * handlers share one notification builder and the last posted progress. Activity lifecycle
 * callbacks track the resumed activity so that a folio can be opened automatically once it is
 * viewable or completed.
 */
package com.elretor.zombie.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.library.FolioOpenController;
import com.elretor.zombie.library.model.Marketplace;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.NotificationHelper;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

/**
 * Manages magazine issue downloads so that the most recently monitored
 * download is the one executing. Start a download and then call
 * {@code monitor(download)}; any download that was running is paused and
 * kept in the queue behind it.
 * 
 * This class also keeps the download notification up to date and may
 * auto-open a Folio once it becomes viewable or its download completes.
 */

public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager {

	/**
	 * These are filled by the constructor's graph injection and again by the adapter's
	 * injectMembers.
	 */
	@Inject BitmapFactory _bitmapFactory;
	@Inject BackgroundExecutor _executor;
	@Inject FolioOpenController _folioOpenController;
	@Inject FolioPreviewProvider _folioPreviewProvider;
	@Inject NotificationHelper _notificationHelper;
	@Inject SettingsService _settingsService;
	
	/**
	 * All handlers share this builder. monitor replaces it with a fresh one each time it takes
	 * over an active download, and an explicit start creates one if none exists yet.
	 */
	private Notification.Builder _notificationBuilder = null;
	/**
	 * This is the last progress posted, on a 0–1000 scale. The value -1 means nothing has been
	 * posted yet, so the next sendNotification always goes through.
	 */
	private int _notificationProgress = -1;
	/**
	 * This is the folio that notification id 0 currently describes. Archive and pause compare
	 * against it by reference to decide whether to cancel that notification.
	 */
	private Folio _notificationFolio = null;
	
	private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;

	/**
	 * The head is the running download, and the entries behind it are paused and wait their turn.
	 * Every access is guarded by synchronizing on the deque itself.
	 */
	private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
	/**
	 * This holds the owner of the download most recently moved to the head, and tryOpenFolio opens
	 * only that folio. Any activity pause or resume clears it.
	 */
	private OperationOwner _mostRecentlyDownloaded = null;
	private Activity _currentActivity = null;
	
	/**
	 * This listens on the head folio's change signal. Any change to the isViewable property
	 * triggers an auto-open attempt, so a folio can open before its download completes.
	 */
	private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
		@Override
		public void onDispatch(final List<PropertyChange<Folio>> changes) {
			for(PropertyChange<Folio> change : changes) {
				if (change.getPropertyName().equals("isViewable")) {
					Folio folio = change.getChangedObject();
					DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
					tryOpenFolio(folio);
				}
			}
		}};
	
	/**
	 * This runs when the head download ends in any state. It updates the notification, advances
	 * the deque and, when the download completed, tries to auto-open the folio.
	 */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@SuppressLint("NewApi")
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation) {
			final OperationState state = operation.getState();
			final Throwable exception = operation.getThrowable();
			String folioName = ((BaseFolioDownload<?>) operation).getFolioName();
			// A completed download turns the notification into a dismissable completion entry that
			// opens the folio when tapped. Any other end state just cancels the notification.
			if (operation.getState().equals(OperationState.COMPLETED)) {
				Folio folio =  (Folio) operation.getOwner(); 

				if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
					Intent intent = new Intent(_context, FolioActivity.class);
					// CLEAR_TOP removes activities above an existing FolioActivity and brings it
					// forward, instead of stacking another instance.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("folioId", folio.getId());
					
					_notificationBuilder.setSmallIcon(R.drawable.ic_stat_zinio_download);
					_notificationBuilder.setContentText(_resources.getString(R.string.download_complete));
					// Setting progress to (0, 0, false) removes the progress bar from the
					// notification.
					_notificationBuilder.setProgress(0, 0, false);
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setOngoing(false);
					_notificationBuilder.setTicker(_resources.getString(R.string.download_complete));
					_notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
					_notificationBuilder.setAutoCancel(true);
					
					// build() needs API 16, so older releases fall back to getNotification().
					if (Build.VERSION.SDK_INT >= 16) {
						_notificationHelper.managerNotify(0, _notificationBuilder.build());
					} else {
						_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
					}
				}
				
				// 1000 means full progress; the broadcast divides it by 10 and reports 100.0.
				sendSamsungBroadcast((BaseFolioDownload<?>)operation, 1000);
			} else {
				_notificationHelper.managerCancel(0);
				sendSamsungBroadcast((BaseFolioDownload<?>)operation, _notificationProgress);
			}
			
			if(exception == null) {
				DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
			} else {
				DpsLog.d(LOG_CAT, exception, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
			}
			// The deque only moves when the finished download is still its head; otherwise it is
			// left untouched. The loop tries to start the new head and, if that fails, polls it
			// and tries the next one. It stops when one starts or the deque is empty, because
			// internalStart(null) returns false and poll then returns null. For example, with [A
			// done, B cancelled, C paused], A is polled, B fails and is polled, and C resumes.
			synchronized(_downloadDeque) {
				if(operation.equals(_downloadDeque.peek())) {
					BaseFolioDownload<?> finished = _downloadDeque.poll();
					removeSignalHandlers(finished);
					while(!internalStart(_downloadDeque.peek())) {
						if(_downloadDeque.poll() == null) {
							break;
						}
					}
				}
			}
			
			// Auto-open runs only on COMPLETED and only after the deque has already moved on.
			if(state.equals(OperationState.COMPLETED)) {
				Folio folio = (Folio) operation.getOwner();
				DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
				tryOpenFolio(folio);
			}
			
		}};
		
		private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
			// This field belongs to the single handler instance, so it filters repeated values
			// across every download the handler is attached to.
			private int _lastProgress = -1;
			
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation) {
				FolioDownloadProgress progress = operation.getProgress();
				// Progress is measured in tenths of a percent: 2,500,000 of 10,000,000 bytes gives
				// 250.
				int progressInt = (int)(1000.0 * progress.getBytesDownloaded() / ((double) progress.getTotalBytes()));
	
				// Callbacks that don't change the 0–1000 value are dropped, so the notification is
				// not rebuilt for them.
				if (progressInt == _lastProgress) return;
	
				_lastProgress = progressInt;
				Folio folio = (Folio) operation.getOwner();
				// Once the folio is viewable, the notification gains a tap action that opens it.
				// Before that, it shows a preparing state with no tap action.
				if (folio != null && folio.isViewable()) {
					Intent intent = new Intent(_context, FolioActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("folioId", folio.getId());

					_notificationBuilder.setTicker(_resources.getString(R.string.notification_downloading_now));
					_notificationBuilder.setContentText(_resources.getString(R.string.notification_downloading_now));
					_notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				} else {
					_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
					_notificationBuilder.setContentText(_resources.getString(R.string.notification_preparing_download));
					_notificationBuilder.setOngoing(true);

					//make sure these get cleared
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setTicker(null);
					_notificationBuilder.setContentIntent(null);
					_notificationBuilder.setSmallIcon(R.drawable.ic_stat_zinio_downloading);
				}
				// This uses integer division, so 257 is shown as 25%.
				_notificationBuilder.setContentInfo((progressInt / 10) + "%");
				
				// The bar stays indeterminate while the download's state comes before DOWNLOADING
				// in enum order.
				sendNotification((Folio)operation.getOwner(), progressInt, progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
			}
		};
		
		/**
		 * monitor attaches this handler to every download that is not yet done, whether or not it
		 * is active.
		 */
		private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation) {
				// A finished download detaches this handler, so it stops reporting state changes.
				if(operation.isDone()) {
					operation.getStateChangeSignal().remove(_stateChangeHandler);
				} else {
					OperationState state = operation.getState();
					String folioName = ((BaseFolioDownload<?>)operation).getFolioName();
					
					// An active download that is not the head was started outside the queue. It
					// takes over: the current head is paused, this download is moved to the front
					// without being duplicated, and it receives the handlers.
					if(operation.isActive()) {
						synchronized (_downloadDeque) {
							BaseFolioDownload<?> next = _downloadDeque.peek();
							if(operation.equals(_downloadDeque.peek())) {
								// started automatically through monitor queue
								DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
							} else {
								// started explicitly
								DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
								// next is null when the deque is empty, and internalPause then
								// does nothing.
								internalPause(next);
								if(_downloadDeque.contains(operation)) {
									_downloadDeque.remove(operation);
								}
								_downloadDeque.addFirst((BaseFolioDownload<?>)operation);
								if(_notificationBuilder == null) {
									_notificationBuilder = _notificationHelper.getNewBuilder();
								}
								addSignalHandlers((BaseFolioDownload<?>)operation);
								// Recording the owner lets this folio auto-open when it becomes
								// viewable or completes.
								_mostRecentlyDownloaded = operation.getOwner();
							}
						}
					} else if (operation.isPaused()) {
						//Clear the notification in case it belongs to the paused download.
						DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
						// The notification is cleared only if it shows this folio, compared by
						// reference. The paused state is then broadcast for the one marketplace
						// that uses broadcasts.
						if (_notificationFolio == operation.getOwner()) {
							_notificationHelper.managerCancel(0);
							sendSamsungBroadcast((BaseFolioDownload<?>)operation, _notificationProgress);
						}
					}
				}
			}};

	private Resources _resources;
	private Context _context;

	/**
	 * Construct this manager, inject its dependencies from the application graph
	 * and register it for activity lifecycle callbacks.
	 * @param context
	 */
	@Inject
	public StackDownloadManager(Context context) {
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		((MainApplication) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
		// This captures the activity that is current at construction, since the lifecycle
		// callbacks only report later changes.
		_currentActivity = MainApplication.getCurrentActivity();
		
		_resources = context.getResources();
		_context = context;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Pausing leaves no activity, so tryOpenFolio fails until the next resume. Both pause and
		// resume clear the recent owner, so only downloads moved to the head after the current
		// activity resumed can auto-open.
		synchronized (_downloadDeque) {
			_currentActivity = null;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (_downloadDeque) {
			// The recent owner is cleared here too, so a download taken over under an earlier
			// activity does not auto-open on this one.
			_currentActivity = activity;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {		
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}
	
	/**
	 * Try to automatically open the given Folio.class
	 * @param folio
	 */
	private void tryOpenFolio(Folio folio) {
		// Four conditions must all hold: the folio owns the last download moved to the head, a
		// LibraryActivity is current, the controller allows auto-opening, and the folio's current
		// operation id starts with "Native-". Both the viewable change and completion call this
		// method, and clearing the owner before opening makes the folio open at most once.
		if(folio.equals(_mostRecentlyDownloaded) 
				&& (_currentActivity instanceof LibraryActivity) 
				&& _folioOpenController.canAutoOpenFolio(folio)
				&& isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {
			_mostRecentlyDownloaded = null;
			_folioOpenController.openFolio(folio);
		}
	}
	
	/**
	 * Check if the operation was started from native by checking its id
	 * @param operation
	 * @return true if the operation id starts with "Native-"
	 */
	private boolean isOperationStartedFromNative(Operation<?> operation){
		// A null operation or a null id gives false.
		return operation!=null && operation.getId()!=null && operation.getId().startsWith("Native-");
	}
	/**
	 * Internally pauses the passed download without checking activity
	 * or affecting the download deque. Returns a boolean to indicate
	 * success or failure.
	 * @param download
	 * @return true if the download was paused
	 */
	private boolean internalPause(BaseFolioDownload<?> download) {
		boolean paused = false;
		if(download != null) {
			download.trackPausedByAnotherDownload();
			// Handlers come off before pause() so that the paused download no longer drives the
			// shared notification or the deque.
			removeSignalHandlers(download);
			paused = download.pause();
		}
		return paused;
	}
	
	/**
	 * Internally starts the passed download without checking activity
	 * or affecting the download deque. Returns a boolean to indicate
	 * success or failure.
	 * @param download
	 * @return true if the download was started or resumed
	 */
	private boolean internalStart(BaseFolioDownload<?> download) {
		boolean started = false;
		if(download != null) {
			// Handlers are attached before starting so that early signals are not missed, and they
			// are removed again if the download does not start.
			addSignalHandlers(download);
			if(download.isPaused()) {
				started = download.resume();
			} else if(download.isCancelled()) {
				// A cancelled download does not start, so the loop in the done handler drops it
				// and moves on to the next entry.
				started = false;
			} else {
				try {
					// A fresh download runs on the injected executor. A double start is logged and
					// counted as not started.
					download.start(_executor);
					started = true;
				} catch (Operation.DoubleStartException e) {
					DpsLog.w(LOG_CAT, e, "Unexpected double start");
				}					
			}
			if(!started) {
				removeSignalHandlers(download);
			}
		}
		return started;
	}
	
	/**
	 * Adds the necessary signal handlers to the passed download
	 * @param download
	 */
	private void addSignalHandlers(BaseFolioDownload<?> download) {
		// Each call adds the shared handler objects to this download's signals and to its owning
		// folio's change signal.
		download.getWorkDoneSignal().add(_doneHandler);
		download.getProgressSignal().add(_progressHandler);
		((Folio)download.getOwner()).getChangedSignal().add(_changeHandler);
	}
	
	/**
	 * Removes the necessary signal handlers from the passed download
	 * @param download
	 */
	private void removeSignalHandlers(BaseFolioDownload<?> download) {
		download.getWorkDoneSignal().remove(_doneHandler);
		download.getProgressSignal().remove(_progressHandler);
		((Folio)download.getOwner()).getChangedSignal().remove(_changeHandler);
	}

	/* (non-Javadoc)
	 * @see com.elretor.zombie.library.operation.DownloadManager#monitor(com.elretor.zombie.library.operation.BaseFolioDownload)
	 */
	@Override
	public void monitor(BaseFolioDownload<?> download) {
		// Finished downloads are ignored. A download that is not active only gets the state
		// handler, so it joins the deque later when it is started explicitly.
		if(!download.isDone()) {
			DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", download.getState(), download.getFolioName());
			
			download.getStateChangeSignal().add(_stateChangeHandler);
			
			if(download.isActive()) {
				synchronized (_downloadDeque) {
					BaseFolioDownload<?> next = _downloadDeque.peek();
					// The old head is paused but stays in the deque behind the new download.
					internalPause(next);
					// Resetting to -1 makes sendNotification post even if the new progress equals
					// the last posted value.
					_notificationProgress = -1;
					Folio folio = download.getFolio();
					_notificationFolio = folio; 
					_notificationBuilder = _notificationHelper.getNewBuilder();
					_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
					_notificationBuilder.setContentText(_resources.getString(R.string.notification_preparing_download));
					_notificationBuilder.setOngoing(true);
					
					//make sure these get cleared
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setTicker(null);
					_notificationBuilder.setContentIntent(null);
					_notificationBuilder.setSmallIcon(R.drawable.ic_stat_zinio_downloading);
					// The first posted value uses the same 0–1000 scale as the progress handler,
					// computed from the download's current byte counts.
					sendNotification(folio, (int)(1000.0 * download.getProgress().getBytesDownloaded() / ((double) download.getProgress().getTotalBytes())), 
							download.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());

					_downloadDeque.addFirst(download);
					addSignalHandlers(download);
					_mostRecentlyDownloaded = download.getOwner();
				}
			}
		}
	}
		
	@Override
	public void informOfArchive(Folio folio){
		// The notification is cancelled only when this exact folio object is the one it describes.
		if(folio==_notificationFolio) {
			_notificationHelper.managerCancel(0);    
		}
	}

	/* (non-Javadoc)
	 * @see com.elretor.zombie.library.operation.DownloadManager#clearDownloadQueueExceptTop()
	 */
	@Override
	public void clearDownloadQueueExceptTop() {
		synchronized(_downloadDeque) {
			// Entries are removed from the tail until the first and last entries are the same,
			// leaving only the head. For example, [A, B, C] loses C and then B. An empty deque
			// exits immediately.
			while(_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast()) {
				BaseFolioDownload<?> removed = _downloadDeque.removeLast();
				removeSignalHandlers(removed);
			}
		}
	}

	@SuppressLint("NewApi")
	private synchronized void sendNotification(Folio folio, int progress, boolean indeterminate) {
		// A repeat of the last posted value is skipped. The value is stored before clamping, so an
		// out-of-range value is compared unclamped the next time.
		if (progress != _notificationProgress) {
			// A different folio replaces the notification title.
			if (_notificationFolio != folio) {
				_notificationFolio = folio;
				
				_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
			}
			
			// For the marketplace that uses broadcasts, no notification is posted and
			// _notificationProgress is left unchanged, so only the broadcast below goes out.
			if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
				_notificationProgress = progress;
				
				// Clamping keeps the bar within 0–1000, so 1005 becomes 1000 and -3 becomes 0.
				progress = Math.min(1000, Math.max(0, progress));
				
				_notificationBuilder.setProgress(1000, progress, indeterminate);
				_notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.notificationbar_preview));
				
				if (Build.VERSION.SDK_INT >= 16) {
					_notificationHelper.managerNotify(0, _notificationBuilder.build());
				} else {
					_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
				}
			}
			// The broadcast uses the operation currently changing the notified folio's state.
			sendSamsungBroadcast((BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation(), progress);
		}
		
		
	}
	
	private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> operation, int progress) {
		// This returns at once when there is no operation or the configured marketplace does not
		// use broadcasts.
		if (operation == null || !_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) return;
		Folio folio = operation.getFolio();
		
		Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
		intent.putExtra("productId", folio.getProductId());
		intent.putExtra("state", operation.getState().toString());
		// Dividing by 10.0 gives a percentage with one decimal place, so 257 is sent as 25.7.
		intent.putExtra("progress", progress / 10.0);
		MainApplication.getAppContext().sendBroadcast(intent);
	}
}
