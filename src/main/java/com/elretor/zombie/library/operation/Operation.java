/*
 * Runs one unit of work on an executor and tracks it through a state machine whose state column is
 * persisted with ORMLite. Pause, resume, cancel and suspend requests change that state and wake
 * the worker. A subclass overrides doWork and calls checkForInterruption at safe points; that call
 * turns the current state into a wait or an exception, which run maps to SUSPENDED, PAUSED,
 * CANCELLED or FAILED. postConstruct must run after injection and before use, since it creates the
 * signals and registers with OperationManager. When the work ends, triggerCompletion releases the
 * latch and notifies the owner, the manager and listeners.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.operation.exceptions.OperationException;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Section;
import com.elretor.zombie.persistence.PostConstruct;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ModificationKey;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Operation runs a task asynchronously and reports its state, progress, completion and removal through signals. It
 * can be paused, resumed, cancelled and suspended depending on its configuration.
 */
public class Operation<T> implements PostConstruct, Runnable {

    /**
     * Searches each persisted subclass table in turn and returns the first hit. An owner that is
     * neither a Folio nor a Section, or an id found in no table, yields null, and each lookup can
     * throw SQLException.
     */
    public static Operation<?> getOperationById(OperationOwner owner, String operationId) throws SQLException {
        Operation<?> op = null;
        if (owner instanceof Folio) {
            if ((op = (Operation<?>) FolioDownload.getDao().queryForId(operationId)) != null) {
                return op;
            }
            if ((op = (Operation<?>) FolioUpdate.getDao().queryForId(operationId)) != null) {
                return op;
            }
            if ((op = (Operation<?>) FolioArchive.getDao().queryForId(operationId)) != null) {
                return op;
            }
            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", operationId);
        } else if (owner instanceof Section) {
            if ((op = (Operation<?>) SectionDownload.getDao().queryForId(operationId)) != null) {
                return op;
            }
            if ((op = (Operation<?>) SectionUpdate.getDao().queryForId(operationId)) != null) {
                return op;
            }
            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", operationId);
        }
        return null;
    }

    public Operation() {
        // needed for construction by ORMLite
    }

    protected Operation(boolean stateChanging) {
        _isStateChanging = stateChanging;
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // Check state - if an item comes out of the DB, and it's state is currently active, we should pause it.
        if (isActive()) {
            _state = OperationState.PAUSED;
        }

        // The signals exist only from here on; setState and updateProgress check for null, but
        // triggerCompletion dispatches without a check, so it needs postConstruct to have run
        // first.
        _workDoneSignal = _signalFactory.<Operation<T>>createSignal();
        _removedSignal = _signalFactory.<Operation<T>>createSignal();
        _progressSignal = _signalFactory.<Operation<T>>createSignal();
        _stateChangeSignal = _signalFactory.<Operation<T>>createSignal();

        _operationManager.registerOperation(this);

    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * A null owner is ignored and keeps any earlier owner; triggerCompletion calls
     * _owner.operationComplete, so an operation that completes needs an owner set.
     */
    public void setOwner(OperationOwner owner) {
        if (owner != null) {
            _owner = owner;
            _owner.registerOperation(this);
        }
    }

    /**
     * Subclass of CancellationException; in run it is caught before the plain
     * CancellationException branch and records SUSPENDED instead of CANCELLED.
     */
    public static class SuspensionException extends CancellationException {
        private static final long serialVersionUID = 1L;
    }

    public static class PausedException extends CancellationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * getAndSet makes the check and the set one atomic step, so of two concurrent calls only one
     * reaches the executor.
     */
    public void start(Executor executor) throws DoubleStartException {
        if (_started.getAndSet(true)) {
            throw new DoubleStartException("An Operation can't be started more than once");
        }
        executor.execute(this);
    }

    /**
     * Execute the operation on the current thread
     */
    @Override
    public void run() {
        final Thread currentThread = Thread.currentThread();
        String oldThreadName = currentThread.getName();
        currentThread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));

        // Also set when run is called directly rather than through start, so that
        // triggerCompletion's getAndSet(false) sees true and counts the latch down.
        _started.set(true);

        try {

            // if the operation was initialized - make it active now
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
                // Reached when the state was not INITIALIZED: PAUSED blocks in waitForResume,
                // CANCELLED or SUSPENDED throw, and ACTIVE passes straight through to doWork.
                checkForInterruption();
            }

            doWork();

            // If the state left ACTIVE during doWork, the pending request is handled now. After a
            // pause is resumed the state is ACTIVE again, so the second compare marks it
            // COMPLETED.
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
                checkForInterruption();

                // mark it as completed
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }

        } catch (SuspensionException e) {
            setState(OperationState.SUSPENDED);
        } catch (PausedException e) {
            // stays PAUSED; resume() starts the operation again
        } catch (CancellationException e) {
            setState(OperationState.CANCELLED);
        } catch (Throwable t) {
            DpsLog.e(DpsLogCategory.OPERATIONS, t);
            // Stored under its own lock so that getThrowable on another thread sees the failure.
            synchronized (_throwableLock) {
                _throwable = t;
            }
            setState(OperationState.FAILED);
            if (isFailureTerminal()) {
                // only terminal failures clean up; non-terminal ones may be retried
                cleanUp();
            }
        }

        try {
            // Runs on every path, including pauses and failures; triggerCompletion decides whether
            // the owner and manager are told.
            triggerCompletion(false);
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }
        currentThread.setName(oldThreadName);
    }

    /**
     * The started flag limits the latch countdown and work-done dispatch to once per start; if the
     * latch is already at zero it throws DOUBLE_COMPLETION. The owner, the manager and the removed
     * signal are told when forced, or when the state is neither PAUSED nor a non-terminal FAILED.
     * Example: a FAILED run with isFailureTerminal false skips them, so the operation stays
     * registered for a retry.
     */
    protected void triggerCompletion(boolean forceOperationComplete) throws OperationException {
        if (_started.getAndSet(false)) {
            if (_latch.getCount() == 0) {
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
            }
            _latch.countDown();
            _workDoneSignal.dispatch(this);
        }
        if (forceOperationComplete || (getState() != OperationState.PAUSED && (getState() != OperationState.FAILED || isFailureTerminal()))) {// Don't notify the owner if we failed and we're retrying (not terminal) or are paused

            _owner.operationComplete(this);

            _operationManager.operationComplete(this);

            // From here on, operations should be taken out of active status, so notify!
            _removedSignal.dispatch(this);
        }
    }

    /**
     * doWork is the method you need to override in your implementation. It performs the work of the operation and
     * runs on the thread executing {@link #run()}.
     *
     * @throws Throwable if the work fails
     */
    protected void doWork() throws Throwable {
    }

    /**
     * Synchronized on this so that waitForResume may call wait(). CANCELLED runs cleanUp and
     * throws CancellationException, and SUSPENDED throws SuspensionException. PAUSED either throws
     * PausedException when handlingPaused is true, or blocks until resumed. Any other state
     * returns at once.
     */
    protected synchronized void checkForInterruption(boolean handlingPaused) throws InterruptedException {
        if (wasInterrupted()) {
            if (!isPaused()) {
                if (isCancelled()) {
                    cleanUp();
                    throw new CancellationException();
                } else {
                    // suspended
                    throw new SuspensionException();
                }
            } else {
                // paused
                try {
                    if (handlingPaused) {
                        throw new PausedException();
                    } else {
                        waitForResume();
                    }
                } catch (InterruptedException e) {
                    if (isCancelled()) {
                        cleanUp();
                        throw new CancellationException();
                    } else if (isSuspended()) {
                        throw new SuspensionException();
                    } else {
                        // A thread interrupt during the wait, with the state neither cancelled nor
                        // suspended, propagates and run records it as FAILED.
                        throw e;
                    }
                }
            }
        }
    }

    protected void checkForInterruption() throws InterruptedException {
        // normal flow
        checkForInterruption(false);
    }

    protected boolean wasInterrupted() {
        synchronized (_stateLock) {
            return _state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED;
        }
    }

    protected void waitForResume() throws InterruptedException {
        // Loops because wait can return spuriously or after a notify that left the state PAUSED;
        // the caller must hold this object's monitor, as checkForInterruption does.
        while (getState() == OperationState.PAUSED) {
            // wait until resumed, cancelled or suspended
            wait();

            synchronized (_stateLock) {
                if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED) {
                    throw new InterruptedException("Operation was halted via cancel or suspend");
                }
            }
        }
    }

    /**
     * The progress lock is held through the dispatch, so concurrent updates reach listeners one at
     * a time. Before postConstruct the value is only stored, with no dispatch.
     */
    protected void updateProgress(T progress) {
        synchronized (_progressLock) {
            setProgress(progress);
            if (_progressSignal != null) {
                _progressSignal.dispatch(this);
            }
        }
    }

    protected void setProgress(T progress) {
        synchronized (_progressLock) {
            _progress = progress;
        }
    }

    protected void cleanUp() {
        // for subclass overriding
    }

    /**
     * The check and the set happen under one lock, so two threads racing from the same expected
     * state cannot both succeed.
     */
    public boolean compareAndSetState(OperationState expected, OperationState newState) {
        synchronized (_stateLock) {
            if (_state.equals(expected)) {
                // use setState(..) which fires updates for us
                setState(newState);
                return true;
            }
            return false;
        }
    }

    /**
     * A state that is already PAUSED returns true with no new dispatch. Otherwise only a pausable
     * operation that is ACTIVE or INITIALIZED moves to PAUSED; the worker notices at its next
     * checkForInterruption.
     */
    public boolean pause() {

        synchronized (_stateLock) {
            if (!_state.equals(OperationState.PAUSED)) {
                if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
                    setState(OperationState.PAUSED);
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * notifyAll needs this object's monitor, and the state check needs the state lock, so both are
     * held to wake a worker blocked in waitForResume. If no run is in progress, such as after one
     * ended on a PausedException, it resets to ACTIVE, clears the failure, creates a fresh latch
     * and starts again on the injected executor, returning true.
     */
    public boolean resume() {
        boolean wasPaused = false;
        synchronized (this) { // the wait-notify mechanism requires holding the object's monitor

            synchronized (_stateLock) {
                if (_state.equals(OperationState.PAUSED)) {
                    setState(OperationState.ACTIVE);
                    this.notifyAll();
                    wasPaused = true;
                }
            }
        }
        if (!_started.get()) {
            try {
                setState(OperationState.ACTIVE);
                _throwable = null;
                _latch = new CountDownLatch(1);
                start(_executor);
                return true;
            } catch (DoubleStartException e) {
                DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
            }
        }
        return wasPaused;
    }

    /**
     * A non-cancelable operation returns false and keeps its state. Otherwise the state becomes
     * CANCELLED. If the operation never started or had failed, and was not already cancelled,
     * cleanup and forced completion run here on the calling thread. A running worker is only
     * woken, and finishes through checkForInterruption.
     */
    public boolean cancel() {
        boolean ret = true;
        if (_isCancelable) {
            boolean wasFailed = false;
            boolean wasCancelled = false;
            synchronized (_stateLock) {
                wasFailed = (_state == OperationState.FAILED);
                wasCancelled = (_state == OperationState.CANCELLED);
                setState(OperationState.CANCELLED);
            }
            // Handle cases where we can just clean up and delete the operation...
            if ((!_started.get() || wasFailed) && !wasCancelled) {
                cleanUp();
                try {
                    triggerCompletion(true);
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e);
                }
            } else {
                synchronized (this) {
                    notifyAll();
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Unlike cancel, this applies in any state and returns true; completion is forced on the
     * executor rather than on the calling thread.
     */
    public boolean suspend() {
        // mark as suspended, wake any waiting thread and complete in the background
        setState(OperationState.SUSPENDED);
        synchronized (this) {
            notifyAll();
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    triggerCompletion(true);
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e);
                }
            }
        });

        return true;
    }

    public String getId() {
        synchronized (_idLock) {
            return _id;
        }
    }

    public void setId(String id) {
        synchronized (_idLock) {
            _id = id;
        }
    }

    public OperationOwner getOwner() {
        return _owner;
    }

    public OperationState getState() {
        synchronized (_stateLock) {
            return _state;
        }
    }

    /**
     * Returns the previous state. Setting the same state again changes nothing and dispatches
     * nothing, and any dispatch runs while the state lock is held.
     */
    protected OperationState setState(OperationState state) {
        synchronized (_stateLock) {
            OperationState oldState = _state;
            if (!_state.equals(state)) {
                _state = state;
                if (_stateChangeSignal != null) {
                    _stateChangeSignal.dispatch(this);
                }
            }
            return oldState;
        }
    }

    public boolean isActive() {
        return getState() == OperationState.ACTIVE;
    }

    public boolean isCancelled() {
        return getState() == OperationState.CANCELLED;
    }

    public boolean isPaused() {
        return getState() == OperationState.PAUSED;
    }

    public boolean isSuspended() {
        return getState() == OperationState.SUSPENDED;
    }

    /**
     * Relies on the declaration order of OperationState: COMPLETED and every constant declared
     * after it count as done.
     */
    public boolean isDone() {
        return getState().compareTo(OperationState.COMPLETED) >= 0;
    }

    public boolean isCancelable() {
        return _isCancelable;
    }

    public boolean isPausable() {
        return _isPausable;
    }

    public boolean isDeterminate() {
        return _isDeterminate;
    }

    public boolean isFailureTerminal() {
        synchronized (_isFailureTerminalLock) {
            return _isFailureTerminal;
        }
    }

    public T getProgress() {
        synchronized (_progressLock) {
            return _progress;
        }
    }

    public Throwable getThrowable() {
        synchronized (_throwableLock) {
            return _throwable;
        }
    }

    public boolean isStateChanging() {
        return _isStateChanging;
    }

    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    protected OperationOwner _owner;

    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String message) {
            super(message);
        }
    }

    /**
     * Counted down once per run by triggerCompletion; resume replaces it before restarting,
     * because a released latch cannot be reset.
     */
    private CountDownLatch _latch = new CountDownLatch(1);

    /**
     * True from start or run until triggerCompletion clears it; resume and cancel read it to tell
     * whether a worker is running.
     */
    protected AtomicBoolean _started = new AtomicBoolean(false);

    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    @Inject
    SignalFactory _signalFactory;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

    private boolean _hasPostConstructed = false;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    OperationManager _operationManager;

    @DatabaseField(columnName = "id", id = true)
    private String _id = null;
    private Object _stateLock = new Object();
    @DatabaseField(columnName = "state")
    private OperationState _state = OperationState.INITIALIZED;
    private Throwable _throwable = null;

    protected T _progress = null;

    @DatabaseField(columnName = "isCancelable")
    protected boolean _isCancelable = false;
    @DatabaseField(columnName = "isPausable")
    protected boolean _isPausable = false;
    @DatabaseField(columnName = "isDeterminate")
    protected boolean _isDeterminate = false;
    /**
     * Defaults to true, so a failure runs cleanUp and notifies the owner unless a subclass sets
     * this to false.
     */
    @DatabaseField(columnName = "isFailureTerminal")
    protected boolean _isFailureTerminal = true;
    protected ModificationKey _key = null;

    @DatabaseField(columnName = "isStateChanging")
    private boolean _isStateChanging;

    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();
    protected final Object _isFailureTerminalLock = new Object();

    public void provideKey(ModificationKey key) {
        _key = key;
    }
}
