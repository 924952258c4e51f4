package com.elretor.zombie.library.operation;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.signal.collection.SignalingHashMap;
import com.elretor.zombie.signal.collection.SignalingMap;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The OperationManager tracks a collection of the app's currently running asynchronous operations.
 */
@Singleton
public class OperationManager {

    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();

    @Inject
    public OperationManager(BackgroundExecutor executor){
        _executor = executor;
        
        // Field initializers run before this constructor body, so _uuidCallable is already set
        // here even though it is declared further down. The first id is generated in the
        // background so that the first registration does not wait for it.
        _uuidRequest = new FutureTask<>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<>();

    private FutureTask<String> _uuidRequest = null;
    
    private Callable<String> _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            // The result is "Native-" followed by the 36-character UUID text, 43 characters in
            // all.
            return "Native-" + UUID.randomUUID();
        }
    };

    BackgroundExecutor _executor;
    
    /**
     * Gets the collection of the currently running async operations. This collection is
     * a live view into the current collection of operations.
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations(){
        // The lock guards only the handing out of the reference. Callers that read the returned
        // live map do so without holding it.
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Registers the passed in Operation, assigning it an ID if it has none.
     */
    void registerOperation(Operation<?> op) {
        _writeLock.lock();
        try {
            // If id generation fails, the id stays null and the put below runs with a null key.
            if (op.getId() == null) {
                try {
                    op.setId(generateOperationId());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }

            // An operation whose id is already present replaces the earlier entry.
            _currentOperations.put(op.getId(), op);

        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Informs the OperationManager that the passed in Operation is complete
     */
    void operationComplete(Operation<?> completedOp) {
        _writeLock.lock();
        try {
            _currentOperations.remove(completedOp.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    // Called with the write lock held; takes the pre-generated ID and starts generating the next one
    private String generateOperationId() throws InterruptedException, ExecutionException {
       try {
           // Blocks until the background task finishes. The finally block queues the next id even
           // when get throws, so one failure does not make every later request fail.
           return _uuidRequest.get();
       }
       finally {
            _uuidRequest = new FutureTask<>(_uuidCallable);
            _executor.execute(_uuidRequest);
       }
    }
}
