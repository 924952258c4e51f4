package com.elretor.zombie.library.operation;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.model.ScrollPosition;
import com.elretor.zombie.signal.ChangeSignalMessage;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * This is the folio parse operation. A folio parse will walk through all articles
 * in the folio referenced by _folio starting from the article referenced by _currentArticleIndex. It will
 * progress through the articles in the folio, parsing each one until all articles in
 * the folio are parsed. If a scroll index changed signal is received on the folio,
 * the remaining articles may be reprioritized around the new article index.
 */

public class FolioParse extends Operation<FolioParse.Progress> {

	@Inject
    OperationFactory _operationFactory;

	private final Object _lock = new Object();

	private boolean _needToReprioritize = false;
	PriorityBlockingQueue<Article> _articleQueue = null;

	private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

	private final Folio _folio;
	private volatile int _currentArticleIndex;

	public FolioParse(final Folio folio, final int currentArticleIndex) {
		super(false);
		this._isPausable = false;
		this._isCancelable = true;
		this._isDeterminate = true;
        this._folio = folio;
        _currentArticleIndex = currentArticleIndex;
        setOwner(_folio);
    }

	public String getFolioId() {
		return _folio.getId();
	}

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> signalMessage) {
			// we want to catch changes to the ScrollPosition. This tells us the article
			// that is currently focused. We want to reprioritize the folio parse so that the articles before
			// and after the currently focused item are loaded.
			final int newIndex = signalMessage.getNewValue().getFocusIndex();
			synchronized (_lock) {
				if (_currentArticleIndex != newIndex) {
					_currentArticleIndex = newIndex;
					_needToReprioritize = true;
				}
			}
		}
	};

	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(final List<PropertyChange<Article>> object) {
			// Each change message is a list of property changes. These changes can involve one or more articles,
			// so we loop through the list and look for articles that became installed.
			for (final PropertyChange<Article> propertyChange : object) {
				// the end of its part download counts too: a handler added after "isInstalled" went by still hears it
				if (propertyChange.getPropertyName().equals("isInstalled") || propertyChange.getPropertyName().equals("currentStateChangingOperation")) {
					final Article changedArticle = propertyChange.getChangedObject();
					if (changedArticle.isInstalled()) {
						// we have a change property that is telling us that an article has been installed
						// If a state changing operation (a part download) is still running on the article,
						// wait for it to be removed before queueing the article for parsing.
						if (changedArticle.getCurrentStateChangingOperation() != null) {
							final PartDownload partDownload = (PartDownload) changedArticle.getCurrentStateChangingOperation();
							final Signal<Operation<PartDownload.Progress>> removedSignal = partDownload.getRemovedSignal();
							removedSignal.addOnce(_partDownloadDoneHandler);

						} else {
							// No operation is running on the article, so move it to the article queue and
							// remove our interest in the change signal for this article.
							synchronized (_lock) {
								_articleQueue.add(changedArticle);
								removeSignalHandler(changedArticle);
								_lock.notify();
							}
						}
					}
				}
			}
		}
	};

	private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch(final Operation<PartDownload.Progress> object) {
			final Article article = (Article) object.getOwner();
			if (article.isInstalled()) {
				synchronized(_lock) {
					// The part download is done and the article is installed, so we
					// move the reference from the toBeInstalled collection to the queue
					_articleQueue.add(article);
					// and stop listening for changes on this article
					removeSignalHandler(article);
					_lock.notify();
				}
			}
		}
	};

	@Override
    public void doWork() throws Throwable {
		final boolean rightBinding = _folio.isRightBinding();
		// We need to build our work queue, prioritizing the articles around the articles
		// that are visible at the start of the parse.
		synchronized(_lock) {
			_articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, rightBinding);
		}
		if (_articleQueue == null) {
			// we will do nothing if we are called to parse a folio with no articles.
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
		} else try {
			_folio.getScrollPositionChangedSignal().add(_folioChangeHandler);
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
			int currentArticle = 0;
			while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty()) {
				checkForInterruption(true);
				synchronized(_lock) {
					if (_needToReprioritize) {
						_needToReprioritize = false;
						// only reorder before the queue has run dry once, and only if there is something to reorder;
						// otherwise start the loop over
						if (currentArticle != 0 || _articleQueue.size() <= 1) {
							continue;
						}
						DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
						_articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, rightBinding);
					}
				}
				final Article nextArticle = _articleQueue.poll();
				if (nextArticle == null) {
					synchronized(_lock) {
						while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE)) {
							_lock.wait();
						}
					}
					currentArticle = 1;
				} else if (!nextArticle.isArticleManifestLoaded()) {
					// we did require the article to be installed at this time...
					if (nextArticle.isInstalled() && nextArticle.isNewStateChangingOperationAllowed()) {
						parseArticle(nextArticle);
					} else {
						// we add some stuff to a collection so that we can get at the article after is installed
						// to parse it.
						addSignalHandler(nextArticle);
						if (nextArticle.isInstalled() && nextArticle.isNewStateChangingOperationAllowed()) {
							// re-check after adding signal. If the article was installed already, we need to parse it now.
							removeSignalHandler(nextArticle);
							parseArticle(nextArticle);
						}
					}
				}
			}
		} catch (final Throwable t) {
			if (t instanceof CancellationException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
			} else if (t instanceof SuspensionException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
			}
			// If we get here we have aborted. Throw the exception.
			throw (t);
		} finally {
			_folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
			synchronized(_lock) {
				for (final Article article : _needToBeInstalled) {
					article.getChangedSignal().remove(_changeHandler);
				}
				_needToBeInstalled.clear();
			}
		}
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
    }

	@Override
	public boolean cancel() {
		if (super.cancel()) {
			synchronized(_lock) {
				// we need to abort the wait in the doWork loop here. We can be waiting on this
				// object if we have run out of articles while others still wait to be installed.
				// This will make us loop back to the top where we will properly quit.
				_lock.notify();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean suspend() {
		if (super.suspend()) {
			synchronized(_lock) {
				// we need to abort the wait in the doWork loop here. We can be waiting on this
				// object if we have run out of articles while others still wait to be installed.
				// This will make us loop back to the top where we will properly quit.
				_lock.notify();
			}
			return true;
		}
		return false;
	}

	private void parseArticle(final Article nextArticle) throws Throwable {
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", nextArticle.getIndex(), nextArticle.getId());
		final ArticleParse parse = _operationFactory.createArticleParse(nextArticle, _folio.isRightBinding());
		parse.run();
		final Throwable operationException = parse.getThrowable();
		if (operationException != null) {
			throw (operationException);
		}
		if (nextArticle.getOrientations() != SupportedOrientations.BOTH && _folio.getSupportedOrientations() != nextArticle.getOrientations()) {
			// this is a configuration issue: every article must support the folio's orientations
			throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
		}
		updateProgress(new Progress(nextArticle));
	}

	private void addSignalHandler(final Article article) {
		_needToBeInstalled.add(article);
		article.getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandler(final Article article) {
		_needToBeInstalled.remove(article);
		article.getChangedSignal().remove(_changeHandler);
	}

	/**
	 * A helper method to build out computed work queue of articles to be parsed.
	 *
	 * @param articles The list of articles to be parsed.
	 * @param currentArticleIndex The index of the article the reader has focused on. Should be the article most likely
	 * to be parsed (authored or viewed) by the user.
	 * @return A queue of articles ordered by {@link WindowThenRemainderOrder} so that the focused article is first,
	 * or null if there are no articles.
	 */
	static PriorityBlockingQueue<Article> buildPrioritizedArticleList(final SignalingList<Article> articles, final int currentArticleIndex, final boolean isRightToLeft) {
		final int articleCount = articles.size();
		if (articleCount < 1) {return null;}
		// make sure the current article index is constrained by the folio's article list AND a minimum of 0
		final int maxedCurrentArticleIndex = Math.min(currentArticleIndex, articleCount -1);
		final int clampedCurrentArticleIndex = Math.max(0, maxedCurrentArticleIndex);
		final WindowThenRemainderOrder comparator = new WindowThenRemainderOrder(clampedCurrentArticleIndex, isRightToLeft);
		final PriorityBlockingQueue<Article> queue = new PriorityBlockingQueue<Article>(articleCount, comparator);

		for (int i = 0; i < articleCount; ++i) {
			queue.add(articles.get(i));
		}

		return queue;
	}

	/**
	 * Reorder the existing queue.
	 * @param queue The queue of articles to prioritize
	 * @param currentArticleIndex The new starting point for the user
	 * @return A new queue ordered differently per the currentArticleIndex
	 */
	static PriorityBlockingQueue<Article> reprioritizeArticleList(final PriorityBlockingQueue<Article> queue, final int currentArticleIndex, final boolean isRightToLeft) {
		final int articleCount = queue.size();
		final WindowThenRemainderOrder comparator = new WindowThenRemainderOrder(currentArticleIndex, isRightToLeft);
		final PriorityBlockingQueue<Article> newQueue = new PriorityBlockingQueue<Article>(articleCount, comparator);
		queue.drainTo(newQueue);
		return newQueue;
	}

	/**
	 * A comparator that can be passed in to a priority queue to sort articles based on the provided
	 * initial user index. The initial article comes first. If the initial index is above 0, articles
	 * within 3 of it come next: for left-bound books those after it before those before it, for
	 * right-bound books the reverse, nearer ones first on the same side. The remaining articles
	 * follow, those after the initial index before those before it; on the same side nearer ones
	 * come first for left-bound books and farther ones first for right-bound books.
	 */
	private static final class WindowThenRemainderOrder implements Comparator<Article> {
	final int _initialArticleIndex;
	final boolean _isRightToLeft;

		WindowThenRemainderOrder(final int initialArticleIndex, final boolean isRightToLeft) {
			_initialArticleIndex = initialArticleIndex;
			_isRightToLeft = isRightToLeft;
		}
		@Override
		public int compare(final Article lhs, final Article rhs) {
			final int lhsIndex = lhs.getIndex();
			final int rhsIndex = rhs.getIndex();
			if (lhsIndex == _initialArticleIndex) return -1;
			if (rhsIndex == _initialArticleIndex) return 1;
			final int lhsDifference = Math.abs(lhsIndex - _initialArticleIndex);
			final int rhsDifference = Math.abs(rhsIndex - _initialArticleIndex);
			final boolean lhsIsAfterInitialIndex = lhsIndex > _initialArticleIndex;
			final boolean rhsIsAfterInitialIndex = rhsIndex > _initialArticleIndex;

			// Do not trigger window-range comparisons if initial article index is 0
			if (_initialArticleIndex > 0) {
				final boolean lhsIsInPreferredRange = lhsDifference <= 3;
				final boolean rhsIsInPreferredRange = rhsDifference <= 3;

				if (lhsIsInPreferredRange) {
					if (rhsIsInPreferredRange) {
						if (lhsIsAfterInitialIndex != rhsIsAfterInitialIndex) {
							if (_isRightToLeft) {
								return lhsIsAfterInitialIndex ? 1 : -1;
							}
							return lhsIsAfterInitialIndex ? -1 : 1;
						}
						// both are in +/- decide based on difference
						return lhsDifference < rhsDifference ? -1 : 1;
					}
					// only lhs is in range
					return -1;
				} else if (rhsIsInPreferredRange) {
					// only rhs is in range:
					return 1;
				}
				// neither are in range
			}
			// Outside the window, articles after the initial index come first
			if (lhsIsAfterInitialIndex && !rhsIsAfterInitialIndex) return -1;
			if (!lhsIsAfterInitialIndex && rhsIsAfterInitialIndex) return 1;
			if (_isRightToLeft) {
				return lhsDifference < rhsDifference ? 1 : -1;
			} else {
				return lhsDifference < rhsDifference ? -1 : 1;
			}
		}
	}

	public static final class Progress {

		private Article _article;

		Progress(final Article article) {
			_article = article;
		}

    }

}
