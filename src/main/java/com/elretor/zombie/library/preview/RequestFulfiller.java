package com.elretor.zombie.library.preview;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.concurrent.PrioritizedTaskScheduler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps track of a set of request futures, dispatching the work needed to fulfill them and finishing the work
 * once the results are available.
 */
class RequestFulfiller
{
	/**
	 * Describes which state the fulfiller is currently in.
	 */
	private enum State
	{
		INITIALIZED,
		LOADING_FROM_DISK,
		LOADING_REMOTE_RESOURCE,
		DONE
	}

	/**
	 * Contains the results of the fulfill operation.
	 */
	public static class Result
	{
		public final RequestFulfiller fulfiller;
		public final RefCountedBitmap previewBitmap;

		Result(RequestFulfiller fulfiller, RefCountedBitmap bitmap)
		{
			this.fulfiller = fulfiller;
			this.previewBitmap = bitmap;
		}
	}

	private final PreviewDescriptor _descriptor;
	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private final SignalFactory.SignalImpl<Result> _doneSignal;

	private State _state = State.INITIALIZED;
	private final Set<FolioPreviewProvider.RequestFuture> _requestFutures = new LinkedHashSet<>();

	private FutureTask<RefCountedBitmap> _currentTask = null;

	public RequestFulfiller(
			final PreviewDescriptor descriptor,
			final PreviewCache memoryCache,
			final PreviewCache diskCache,
			final PreviewProvider remoteProvider,
			final PrioritizedTaskScheduler<PreviewLoadPriority> diskScheduler,
			final PrioritizedTaskScheduler<PreviewLoadPriority> remoteScheduler,
			final SignalFactory signalFactory)
	{
		_descriptor = descriptor;
		_memoryCache = memoryCache;
		_diskCache = diskCache;
		_remoteProvider = remoteProvider;
		_diskLoadScheduler = diskScheduler;
		_remoteLoadScheduler = remoteScheduler;
		_doneSignal = signalFactory.createSignal();
	}

	/**
	 * Adds a request future to this fulfiller to be processed when the fulfiller completes its work. If this operation
	 * adds a future with a higher priority than the current fulfill operation, the underlying load operations get
	 * adjusted to begin service of this request as quickly as possible. If this is the first added request, this will
	 * cause the retrieval operations to be scheduled and initiated.
	 *
	 * @param requestFuture A future to complete with the result of this load operation
	 *
	 * @return True if the future was added, false if this preview request is completed or the future has already been
	 *         added.
	 */
	public synchronized boolean addRequestFuture(final FolioPreviewProvider.RequestFuture requestFuture)
	{
		boolean requestAdded = true;
		// The priority is read before the new future is added, so the comparison below is against
		// the requests that were already being served.
		PreviewLoadPriority currentHighestPriority = getHighestRequestPriority();

		// Set.add returns false for a duplicate, so a future already present is reported as not
		// added and never triggers new work.
		if (_state == State.DONE || !_requestFutures.add(requestFuture))
		{
			requestAdded = false;
		}
		else if (_requestFutures.size() == 1)
		{
			// Only the first request starts work; later requests share the same load and at most
			// reschedule it.
			beginWork();
		}
		else if (currentHighestPriority != null && requestFuture.getPriority().compareTo(currentHighestPriority) < 0)
		{
			updateCurrentLoadTask();
		}

		return requestAdded;
	}

	/**
	 * Removes a request future from this fulfiller to be processed when the fulfiller completes its work. If the
	 * request isn't previously added, or if this preview request is already completed, this removal request will
	 * result in no change. If the removed future had the priority of the underlying task, then the retrieval process
	 * will be adjusted to service another future with the high priority.
	 *
	 * @param requestFuture A request future that no longer needs its work completed
	 */
	public void removeRequestFuture(final FolioPreviewProvider.RequestFuture requestFuture)
	{
		synchronized (this)
		{
			if (_state != State.DONE)
			{
				// The priority argument has no matching placeholder in the format string.
				DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor, requestFuture.getPriority().toString());
				if (_requestFutures.remove(requestFuture))
				{
					// Check to see if we changed priority - we might be able to cancel the work if so.
					PreviewLoadPriority currentHighestPriority = getHighestRequestPriority();
					if (currentHighestPriority == null)
					{
						// No more requests - we can terminate this operation.
						if (_requestFutures.size() != 0)
						{
							throw new IllegalStateException("Couldn't find next priority, yet there are outstanding requests!");
						}

						// With no requests left, completing with null marks the fulfiller DONE and
						// cancels the running load.
						handleCompletion(null);
					}
					else if (requestFuture.getPriority().compareTo(currentHighestPriority) < 0)
					{
						// Going from a high priority to a lower priority - now something else gets service first.
						updateCurrentLoadTask();
					}
				}
			}
		}
	}

	/**
	 * Gets the preview descriptor associated with this request fulfiller.
	 *
	 * @return The Preview Descriptor instance used to identify this preview request.
	 */
	public PreviewDescriptor getDescriptor()
	{
		return _descriptor;
	}

	/**
	 * Returns a signal instance that is dispatched when the fulfiller is done loading a preview image.
	 *
	 * @return The done signal instance
	 */
	public Signal<Result> getDoneSignal()
	{
		return _doneSignal;
	}

	/**
	 * Obtains the PreviewLoadPriority instance that represents pending requests.
	 *
	 * @return The priority of the highest priority request, or null if none exist.
	 */
	private synchronized PreviewLoadPriority getHighestRequestPriority()
	{
		// A linear scan over the outstanding requests. If many requests need to be outstanding at once, a priority
		// queue or another searching mechanism could be used to get the highest priority item.
		PreviewLoadPriority highestPriority = null;
		PreviewLoadPriority foundPriority;

		for (FolioPreviewProvider.RequestFuture future : _requestFutures)
		{
			// Find the highest priority out of those available.
			foundPriority = future.getPriority();

			// Lower compareTo values win, so the result is the minimum priority; null is returned
			// only for an empty set.
			if (highestPriority == null || foundPriority.compareTo(highestPriority) < 0)
			{
				highestPriority = foundPriority;
			}
		}

		return highestPriority;
	}

	/**
	 * Called internally to check if the retrieval can be serviced out of the memory cache. If not, dispatches a load
	 * task to the disk cache retriever.
	 */
	private synchronized void beginWork()
	{
		// A task already in flight means work has started; a second call must not schedule a
		// duplicate load.
		if (_currentTask != null)
		{
			return;
		}

		RefCountedBitmap previewBitmap;

		try
		{
			// The memory cache is expected to answer without blocking; an interruption here is logged as unexpected.
			previewBitmap = _memoryCache.getPreview(_descriptor);
		}
		catch (InterruptedException e)
		{
			DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Retrieval from the memory cache isn't expected to be interruptable!");
			previewBitmap = null;
		}

		if (previewBitmap != null)
		{
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.", android.os.Process.myTid(), _descriptor);
			// The fulfiller takes its own reference here; handleCompletion releases it after
			// handing the bitmap to every future.
			previewBitmap.retain();

			// This should also handle other cleanup after the work is finished.
			handleCompletion(previewBitmap);
		}
		else
		{
			// The state must be set before updateCurrentLoadTask, which throws unless the state is
			// a loading one.
			_state = State.LOADING_FROM_DISK;
			updateCurrentLoadTask();
		}
	}

	/**
	 * Updates the current load task as a result of priority changes that are detected when a new future is added or
	 * removed. Also used to escalate a disk load to have something to show if the disk load fails to yield a result.
	 * Throws an IllegalStateException unless loading from disk or from a remote resource.
	 */
	private synchronized void updateCurrentLoadTask()
	{
		PreviewProvider provider;
		PrioritizedTaskScheduler<PreviewLoadPriority> scheduler;

		if (_state == State.LOADING_FROM_DISK)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.",
					android.os.Process.myTid(),
					_descriptor);
			provider = _diskCache;
			scheduler = _diskLoadScheduler;
		}
		else if (_state == State.LOADING_REMOTE_RESOURCE)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.",
					android.os.Process.myTid(),
					_descriptor);

			provider = _remoteProvider;
			scheduler = _remoteLoadScheduler;
		}
		else
		{
			throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
		}

		final PreviewProvider taskProvider = provider;
		// The result is also kept in this reference so the task body can store the value before
		// returning it.
		final AtomicReference<RefCountedBitmap> resultRef = new AtomicReference<>(null);
		final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.<RefCountedBitmap>create
				(
						new Callable<RefCountedBitmap>()
						{
							@Override
							public RefCountedBitmap call() throws Exception
							{
								resultRef.set(taskProvider.getPreview(_descriptor));
								return resultRef.get();
							}
						}
				);

		// The listener runs on whichever thread completes or cancels the task and takes the
		// fulfiller lock before touching state.
		task.addListener
				(
						new Runnable()
						{
							@Override
							public void run()
							{
								synchronized (RequestFulfiller.this)
								{
									if (task.isCancelled())
									{
										DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
												"[%s] [Request Context] [%s] Task [%s] about to be cancelled.",
												android.os.Process.myTid(),
												_descriptor,
												System.identityHashCode(this));

										// Only the cancellation of the current task needs handling; replaced tasks are ignored.
										if (_currentTask == task)
										{
											if (_requestFutures.size() > 0)
											{
												DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
														"[%s] [Request Context] [%s] Task preempted but futures still exist.",
														android.os.Process.myTid(),
														_descriptor);
												// The current task was cancelled while requests
												// remain, so a fresh task of the same kind is
												// scheduled.
												updateCurrentLoadTask();
											}
											else
											{
												DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
														"[%s] [Request Context] [%s] Task preempted and no more futures.",
														android.os.Process.myTid(),
														_descriptor);
												handleCompletion(null);
											}
										}
									}
									else
									{
										RefCountedBitmap previewBitmap;
										try
										{
											// Normal operation; we should be done here.
											previewBitmap = task.get();
										}
										catch (Exception e)
										{
											// An interrupted remote load that was not cancelled is
											// retried while requests remain; any other failure
											// counts as a null result.
											if (e.getCause() instanceof InterruptedException
													&& !task.isCancelled()
													&& _state == State.LOADING_REMOTE_RESOURCE
													&& _requestFutures.size() > 0)
											{
												// Retry the load if we are downloading a resource (and not cancelled), to give the provider
												// another chance to handle the request.
												DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
														"[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.",
														android.os.Process.myTid(),
														_descriptor);
												updateCurrentLoadTask();
												return;
											}

											previewBitmap = null;
										}

										// A disk miss or failure escalates to the remote provider;
										// a remote miss completes the requests with null.
										if (previewBitmap == null && _state == State.LOADING_FROM_DISK)
										{
											// Try to escalate the current task to loading from a remote source.
											_state = State.LOADING_REMOTE_RESOURCE;
											updateCurrentLoadTask();
										}
										else
										{
											DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
													"[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]",
													android.os.Process.myTid(),
													_descriptor,
													System.identityHashCode(previewBitmap),
													_state);
											handleCompletion(previewBitmap);
										}
									}
								}
							}
						},
						MoreExecutors.directExecutor()
				);

		// The new task is scheduled at the priority of the most urgent request still outstanding.
		PreviewLoadPriority priority = getHighestRequestPriority();
		DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]",
				android.os.Process.myTid(),
				_descriptor,
				System.identityHashCode(task));
		// The replacement is scheduled before the old task is cancelled, and _currentTask is
		// switched first so the old task's cancel listener sees it is stale.
		scheduler.schedule(task, priority);

		// Cancel the current task, if it exists.
		FutureTask<RefCountedBitmap> runningTask = _currentTask;

		// Save the current task so that the watcher task can see that the task has been cancelled best-effort.
		_currentTask = task;
		DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]",
				android.os.Process.myTid(),
				_descriptor,
				System.identityHashCode(task));

		if (runningTask != null)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]",
					android.os.Process.myTid(),
					_descriptor,
					System.identityHashCode(runningTask));
			// Cancelling with interruption may stop a load that is already running, not only a
			// queued one.
			runningTask.cancel(true);
		}
	}

	/**
	 * Handles the completion of the preview bitmap retrieval. Updates all of the futures with the returned bitmap and
	 * cleans up any resources this fulfiller requires to operate. Sets the state to DONE.
	 *
	 * @param previewBitmap The preview bitmap that has been retrieved, or null if it could not be retrieved
	 */
	private synchronized void handleCompletion(final RefCountedBitmap previewBitmap)
	{
		// Setting DONE first makes later add and remove calls no-ops, even ones re-entering from
		// the futures or signal handlers.
		_state = State.DONE;

		for (FolioPreviewProvider.RequestFuture future : _requestFutures)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
					android.os.Process.myTid(),
					_descriptor,
					System.identityHashCode(previewBitmap),
					System.identityHashCode(future));
			future.setFinalResult(previewBitmap);
		}

		// Listeners get the bitmap while this fulfiller still holds its reference; it is released
		// only after dispatch.
		_doneSignal.dispatch(new Result(this, previewBitmap));

		// Release the reference held by this fulfiller.
		if (previewBitmap != null)
		{
			previewBitmap.release();
		}

		// Clearing the futures and cancelling the task comes last so every future has already
		// received its result.
		cleanUp();
	}

	/**
	 * Cleans up the preparation and retrieval structures necessary to fulfill a bitmap. Clears the set of known futures
	 * and cancels the current task.
	 */
	private synchronized void cleanUp()
	{
		// After completion no future remains, so a cancel listener fired by the cancel below
		// completes nothing twice.
		_requestFutures.clear();

		if (_currentTask != null)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]",
					android.os.Process.myTid(),
					_descriptor,
					System.identityHashCode(_currentTask));
			// Cancellation fires the listener on this thread, so _currentTask is cleared first and
			// the listener finds it cleared.
			FutureTask<RefCountedBitmap> task = _currentTask;
			_currentTask = null;
			task.cancel(true);
		}
	}
}
