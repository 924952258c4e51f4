/*
 * Base for view models that wrap a required model object and an optional Article. The constructor
 * injects the instance through the application graph, so _signalFactory is set before any subclass
 * constructor body runs. Subclasses guard their own state with the shared read/write lock pair.
 */
package com.elretor.zombie.folioview.model;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * The base class of a component that wraps a foliomodel.Overlay and provides basic
 * synchronization and dispatch mechanisms.
 */
public abstract class ContentViewModel<T> {

    @Inject
    SignalFactory _signalFactory;

    public enum DispatchChange {
        YES,
        NO
    }

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * Both locks come from one ReentrantReadWriteLock, so holders of the read lock exclude the
     * write lock and the reverse.
     */
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public final T model;
    public final Article article;

    public ContentViewModel(T overlay, Article article) {
        // Only the model is checked; article may be null.
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }
        this.model = overlay;
        this.article = article;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
