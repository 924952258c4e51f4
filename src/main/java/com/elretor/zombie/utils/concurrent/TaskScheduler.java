/*
 * Limits how many jobs run at once on an executor supplied by the caller, holding the rest in a
 * blocking queue until a slot frees. schedule either queues a job (when paused or at the limit) or
 * wraps it in a ListenableFutureTask whose completion listener calls onTaskComplete. That frees
 * the slot and feeds the next queued job back through schedule. pause only stops new starts and
 * leaves running jobs alone, while resume drains the queue up to the limit. All state, including
 * the listener callback, is guarded by the instance lock.
 */
package com.elretor.zombie.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * This class does not own the executor; it is a scheduling service that adds the jobs to the executor you provide
 */
public class TaskScheduler {
    private final Executor _executor;
    /**
     * Jobs handed to the executor and not yet finished; its size is compared with
     * _maxSimultaneousTasks to decide capacity.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private final BlockingQueue<Runnable> _queue;
    private final int _maxSimultaneousTasks;
    private boolean _isPaused = false;
    /**
     * Future for each started job, so cancel can find it; queued jobs have no entry, and entries
     * are dropped on completion.
     */
    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

    /**
     * A limit below 1 is rejected, since then no job could ever start.
     */
    TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _queue = queue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(Runnable job) {
        // While paused, jobs are queued even if slots are free; add throws IllegalStateException
        // if a bounded queue is full.
        if (!hasCapacityToRun() || _isPaused) {
            _queue.add(job);
            return;
        }

        // Keep the wrapper so the job can be cancelled later
        ListenableFutureTask<Void> wrapper = wrap(job);
        _taskToWrapper.put(job, wrapper);

        // Record the task as running before submitting it
        _runningTasks.add(job);
        // If the executor runs the wrapper inline, the listener fires before execute returns, so
        // the job must already be recorded for onTaskComplete to remove it.
        _executor.execute(wrapper);
    }

    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Starts queued jobs until the running limit is reached or the queue is empty.
            while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty()) {
                runNextTask();
            }
        }
    }

    public synchronized void pause() {
        _isPaused = true;
    }

    public synchronized boolean isPaused() {
        return _isPaused;
    }

    public synchronized void cancel(Runnable job) {
        ListenableFuture<Void> wrapper = _taskToWrapper.get(job);
        if (wrapper != null) {
            // Cancelling completes the future, so its listener runs onTaskComplete on this thread,
            // freeing the slot and possibly starting a queued job.
            wrapper.cancel(true);
        }
    }

    public synchronized void cancelAll() {
        // Cleared first so the listeners fired by each cancel below find nothing to start.
        _queue.clear();
        for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext(); ) {
            Runnable running = it.next();
            ListenableFuture<Void> wrapper = _taskToWrapper.get(running);
            // Removed through the iterator before cancel, because cancel triggers onTaskComplete,
            // which would otherwise change _runningTasks during iteration.
            it.remove();
            wrapper.cancel(true);
        }
    }

    synchronized Set<Runnable> getRunningTasks() {
        // A copy, so callers can iterate it without holding the lock.
        return new LinkedHashSet<Runnable>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs on whichever thread completed or cancelled the future, then refills the freed slot.
     */
    private synchronized void onTaskComplete(Runnable job) {
        _taskToWrapper.remove(job);
        _runningTasks.remove(job);
        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable job) {
        ListenableFutureTask<Void> task = ListenableFutureTask.create(job, null);
        task.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(job);
            }
        }, MoreExecutors.directExecutor());
        return task;
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            Runnable task = _queue.poll();
            if (task != null) {
                // schedule checks capacity again, so a job polled while no slot is free goes back
                // onto the end of the queue.
                schedule(task);
            }
        }
    }
}
