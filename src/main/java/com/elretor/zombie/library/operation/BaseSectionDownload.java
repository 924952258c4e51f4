package com.elretor.zombie.library.operation;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.operation.exceptions.OperationException;
import com.elretor.zombie.library.operation.exceptions.SectionDownloadException;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.FolioPart;
import com.elretor.zombie.model.OtherFolioPart;
import com.elretor.zombie.model.Section;
import com.elretor.zombie.model.vo.DownloadPriority;
import com.elretor.zombie.persistence.Persistable;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.persistence.PostConstruct;
import com.elretor.zombie.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Downloads the parts of one section: a queue of PartDownloads, at most NUM_SIMULTANEOUS_PART_DOWNLOADS at a
 * time and the prioritized article first, whose progress is summed into this operation's Progress. Subclasses
 * fill the queue (preDownloadSection/createQueuesAndProgress). Persisted, so a paused or interrupted section
 * download is found again through its section after a restart and resumed.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress>
		implements Persistable, PostConstruct {

	@Inject static PersistenceManager _persistenceManager;
	@Inject PersistenceUtils _persistenceUtils;
	@Inject OperationFactory _operationFactory;

	/**
	 * The doWork loop starts no new part while this many are active.
	 */
	protected int NUM_SIMULTANEOUS_PART_DOWNLOADS = 2;

	/** Parts still to download: the prioritized article first, then high, medium and low priority, by index. */
	protected final Queue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>(11, new Comparator<FolioPart<?>>() {
		@Override
		public int compare(FolioPart<?> a, FolioPart<?> b) {
			// Lower rank first: 0 for the prioritized article, 1 for high priority,
			// OtherFolioParts and the article at index 0, 2 for medium and 3 for low. Ties go by
			// article index, and non-articles count as -1. Two medium articles at indexes 3 and 5
			// give 3 - 5 = -2, so index 3 goes first.
			int byRank = rank(a) - rank(b);
			return byRank != 0 ? byRank : index(a) - index(b);
		}
	});
	/** Parts whose PartDownload is running. Lock order: _activeDownloads, then _downloadQueue. */
	protected final Collection<FolioPart<?>> _activeDownloads = new HashSet<FolioPart<?>>();
	protected Article _prioritizedArticle = null;

	@DatabaseField(columnName = "sectionId", foreign = true)
	private Section _section;
	/**
	 * False after a database load, when _section holds only its id. setSection marks it loaded so
	 * _getSection does not query again.
	 */
	private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

	/** The PartDownload started for each active part, so late events of a replaced one are ignored. */
	private final Map<FolioPart<?>, PartDownload> _partOperations = new HashMap<FolioPart<?>, PartDownload>();
	private final List<Throwable> _partFailures = new ArrayList<Throwable>();
	private final Object _workLock = new Object();
	private boolean _workPending = false;
	private final Object _persistenceLock = new Object();
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	protected BaseSectionDownload() {
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
	}

	public void setSection(Section section) {
		_section = section;
		_haveLoadedSection.set(true);
		setOwner(section);
	}

	public Section getSection() {
		return _getSection();
	}

	/** After a database load _section holds only its id; the first call swaps in the full row. */
	protected Section _getSection() {
		synchronized (_haveLoadedSection) {
			// getAndSet lets only the first caller query. If that query throws, the id-only
			// section is kept and never queried again.
			if (!_haveLoadedSection.getAndSet(true) && _section != null) {
				try {
					_section = Section.getDao().queryForId(_section.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section [%s]", _section.getLocalStorageId());
				}
			}
		}
		return _section;
	}

	protected Queue<FolioPart<?>> _getDownloadQueue() {
		return _downloadQueue;
	}

	@Override
	public Progress getProgress() {
		synchronized (_progressLock) {
			// Progress is built lazily under _progressLock, so concurrent callers share one
			// instance.
			if (super.getProgress() == null) {
				createQueuesAndProgress();
			}
			return super.getProgress();
		}
	}

	/**
	 * Queues every part that is neither installed nor downloading and starts a fresh Progress in which the
	 * installed parts count as downloaded, validated and extracted.
	 */
	protected void createQueuesAndProgress() {
		long total = 0, done = 0;
		synchronized (_activeDownloads) {
			synchronized (_downloadQueue) {
				for (FolioPart<?> part : _getSection().getPartsMap().values()) {
					total += part.getDownloadSize();
					// Dropping the part's last seen progress makes its next update add its full
					// bytes to the new Progress instead of a difference against an old total.
					Progress._partProgressMap.remove(part);
					if (part.isInstalled()) {
						done += part.getDownloadSize();
					} else if (!_activeDownloads.contains(part) && !_downloadQueue.contains(part)) {
						_downloadQueue.add(part);
					}
				}
			}
		}
		Progress progress = new Progress(_getSection(), total);
		// Installed parts count as downloaded, validated and extracted, so the totals start at
		// their size.
		progress._bytesDownloaded = progress._bytesValidated = progress._bytesExtracted = done;
		updateProgress(progress);
	}

	protected abstract void preDownloadSection();

	/** Called after each part finishes; subclasses may react. */
	protected void notifyOthersPartDone() {
	}

	public abstract Dao<T, String> getInternalDao() throws SQLException;

	@Override
	protected void doWork() throws Throwable {
		// a failed run leaves this operation registered and persisted, so the folio download resumes it
		synchronized (_isFailureTerminalLock) {
			_isFailureTerminal = false;
		}
		preDownloadSection();
		createQueuesAndProgress();
		persist(); // SectionUpdate stores the parts it replaces, so a restart can still clean them up

		while (true) {
			checkForInterruption();
			synchronized (_activeDownloads) {
				synchronized (_downloadQueue) {
					// After a part fails, no new part starts, but the loop waits for the running
					// ones to finish before it throws.
					if (_activeDownloads.isEmpty() && (_downloadQueue.isEmpty() || !_partFailures.isEmpty())) {
						break;
					}
					FolioPart<?> part;
					// Both locks are held here, as pollStartablePart and startPart require. A
					// blocked head stops all starts; later parts are not tried.
					while (_partFailures.isEmpty() && _activeDownloads.size() < NUM_SIMULTANEOUS_PART_DOWNLOADS
							&& (part = pollStartablePart()) != null) {
						startPart(part);
					}
				}
			}
			synchronized (_workLock) {
				// parts still held by an operation that is closing are retried after a short wait
				if (!_workPending) {
					// At most one second, so a part held by a closing operation is retried.
					// _workPending keeps a wakeUp sent before this wait from being lost.
					_workLock.wait(1000);
				}
				_workPending = false;
			}
		}

		synchronized (_partFailures) {
			if (!_partFailures.isEmpty()) {
				List<Throwable> failures = new ArrayList<Throwable>(_partFailures);
				_partFailures.clear();
				throw new SectionDownloadException("Failed to download parts of " + _getSection(), failures);
			}
		}
		// Reached only when every part is done and none failed.
		_getSection().setInstalled(_key, true);
		_getSection().persist();
	}

	private int rank(FolioPart<?> part) {
		if (part == _prioritizedArticle) {
			return 0;
		}
		DownloadPriority priority = part.getDownloadPriority();
		// OtherFolioParts and the first article go with the high-priority parts.
		if (priority == DownloadPriority.HIGH || part instanceof OtherFolioPart || index(part) == 0) {
			return 1;
		}
		return priority == DownloadPriority.MEDIUM ? 2 : 3;
	}

	private static int index(FolioPart<?> part) {
		return part instanceof Article ? ((Article) part).getIndex() : -1;
	}

	/** The head of the queue, unless an operation that is closing still holds it. */
	private FolioPart<?> pollStartablePart() {
		FolioPart<?> part = _downloadQueue.peek();
		// peek, not poll: a part its closing operation still holds stays at the head of the queue.
		if (part == null || !part.isNewStateChangingOperationAllowed()) {
			return null;
		}
		_downloadQueue.remove(part);
		// Cleared once started, so the head of the queue is no longer the prioritized article.
		if (part == _prioritizedArticle) {
			_prioritizedArticle = null;
		}
		return part;
	}

	private void startPart(FolioPart<?> part) throws DoubleStartException {
		PartDownload op = _operationFactory.createPartDownload(part);
		// Registered before the start, so the removed handler recognizes the operation even if it
		// ends at once.
		_activeDownloads.add(part);
		_partOperations.put(part, op);
		// Handlers are added before start, so no event from the part is missed.
		op.getProgressSignal().add(_partProgressHandler);
		op.getRemovedSignal().add(_partRemovedHandler);
		op.start(_executor);
	}

	private void wakeUp() {
		synchronized (_workLock) {
			_workPending = true;
			_workLock.notifyAll();
		}
	}

	private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch(Operation<PartDownload.Progress> op) {
			FolioPart<?> part = (FolioPart<?>) op.getOwner();
			PartDownload.Progress now = op.getProgress();
			synchronized (_progressLock) {
				// Only the difference is added. If the last update had 300 bytes downloaded and
				// this one has 500, the section gains 200.
				PartDownload.Progress last = Progress._partProgressMap.put(part, now);
				Progress p = getProgress().clone();
				p._bytesDownloaded += now.getBytesDownloaded() - (last == null ? 0 : last.getBytesDownloaded());
				p._bytesValidated += now.getBytesValidated() - (last == null ? 0 : last.getBytesValidated());
				p._bytesExtracted += now.getBytesExtracted() - (last == null ? 0 : last.getBytesExtracted());
				updateProgress(p);
			}
		}
	};

	private final Signal.Handler<Operation<PartDownload.Progress>> _partRemovedHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch(Operation<PartDownload.Progress> op) {
			FolioPart<?> part = (FolioPart<?>) op.getOwner();
			boolean done = false;
			synchronized (_activeDownloads) {
				// Only the operation now registered for the part changes state. A replaced
				// operation's late removal is ignored.
				if (_partOperations.get(part) == op) {
					_partOperations.remove(part);
					_activeDownloads.remove(part);
					if (op.getThrowable() != null) {
						synchronized (_partFailures) {
							_partFailures.add(op.getThrowable());
						}
					} else if (op.getState() != OperationState.COMPLETED) {
						// a part suspended by a reprioritization is already back in the rebuilt queue
						synchronized (_downloadQueue) {
							if (!_downloadQueue.contains(part)) {
								_downloadQueue.add(part);
							}
						}
					}
					done = op.getState() == OperationState.COMPLETED;
				}
			}
			// Removed for every operation, current or replaced.
			op.getProgressSignal().remove(_partProgressHandler);
			if (done) {
				Progress._partProgressMap.remove(part);
				notifyOthersPartDone();
			}
			wakeUp();
		}
	};

	private List<PartDownload> partOperations() {
		synchronized (_activeDownloads) {
			// A copy, so the part operations are paused, resumed or cancelled outside the lock
			// their removed handlers take.
			return new ArrayList<PartDownload>(_partOperations.values());
		}
	}

	@Override
	public boolean pause() {
		if (super.pause()) {
			for (PartDownload op : partOperations()) {
				op.pause();
			}
			// Stored on pause, so after a restart the section finds this download and resumes it.
			persistQuietly();
			return true;
		}
		return false;
	}

	@Override
	public boolean resume() {
		boolean resumed = super.resume();
		for (PartDownload op : partOperations()) {
			op.resume();
		}
		// Wakes the loop at once instead of after its one-second wait.
		wakeUp();
		return resumed;
	}

	@Override
	public boolean cancel() {
		if (super.cancel()) {
			for (PartDownload op : partOperations()) {
				op.cancel();
			}
			wakeUp();
			return true;
		}
		return false;
	}

	@Override
	public boolean suspend() {
		if (super.suspend()) {
			for (PartDownload op : partOperations()) {
				op.suspend();
			}
			wakeUp();
			return true;
		}
		return false;
	}

	@Override
	protected void triggerCompletion(boolean didComplete) throws OperationException {
		super.triggerCompletion(didComplete);
		// only a non-terminal failure keeps the row, so the download can be resumed later
		if (didComplete || getState() != OperationState.FAILED || isFailureTerminal()) {
			try {
				unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		} else {
			persistQuietly();
		}
	}

	@SuppressWarnings("unchecked")
	public void persist() throws SQLException {
		synchronized (_persistenceLock) {
			// Once the row is deleted, persist does nothing, so a late persistQuietly cannot bring
			// it back.
			if (!_unpersisted.get()) {
				getInternalDao().createOrUpdate((T) this);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void unpersist() throws SQLException {
		synchronized (_persistenceLock) {
			// Deletes the row at most once, however often this is called.
			if (!_unpersisted.getAndSet(true)) {
				getInternalDao().delete((T) this);
			}
		}
	}

	private void persistQuietly() {
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s]", this);
		}
	}

	/**
	 * Bytes of one section: downloaded, validated and extracted out of the total.
	 */
	public static class Progress implements Cloneable {
		/** The last progress seen per part, so each part update adds only its difference. */
		static final Map<FolioPart<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

		private final Section _section;
		private final long _totalBytes;
		long _bytesDownloaded = 0;
		long _bytesValidated = 0;
		long _bytesExtracted = 0;

		public Progress(Section section, long totalBytes) {
			_section = section;
			_totalBytes = totalBytes;
		}

		public Section getSection() {
			return _section;
		}

		public long getTotalBytes() {
			return _totalBytes;
		}

		public long getBytesDownloaded() {
			return _bytesDownloaded;
		}

		public long getBytesValidated() {
			return _bytesValidated;
		}

		public long getBytesExtracted() {
			return _bytesExtracted;
		}

		@Override
		public Progress clone() {
			try {
				return (Progress) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
