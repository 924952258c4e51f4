/*
 * Runs overlay action runnables on an executor, with at most a set number running at once. Beyond
 * that number, or while paused, calls wait in a first-in, first-out queue. Each started runnable
 * is wrapped in a ListenableFutureTask whose completion listener drops its bookkeeping and starts
 * the queue head, so finishing, failing and cancellation all advance the queue. Cancelling by id,
 * by id and event type, or everything drops queued matches and interrupts running ones.
 */
package com.elretor.zombie.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler {

    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<>();
    /**
     * Keyed by the caller's Runnable. Scheduling the same instance again while it runs adds no
     * second entry, and its new wrapper replaces the old one in _runnableToWrapper.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<>();

    private boolean _isPaused = false;
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<>();
    private final Executor _executor;
    private final int _maxSimultaneousTasks;

    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        // A cap of 0 or less would queue every task and never start one, so it is refused.
        if(maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(final Runnable r, final String id, OnEventOverlayBinding.Type event) {
        if(!hasCapacityToRun() || _isPaused) {
            if(!_queue.offer(new QueuedRunnable(r, id, event))) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
            return;
        }

        final Wrapper taskWrapper = wrap(r, id, event);
        _runnableToWrapper.put(r, taskWrapper);
        _runningTasks.add(r);
        // The task starts only after both records exist. With an executor that runs inline, the
        // task and its listener finish inside this call, and onTaskComplete must find the entries
        // to remove them.
        _executor.execute(taskWrapper.task);
    }

    /**
     * Queued matches go first because each cancel below completes a future whose listener starts
     * the queue head. A matching entry left in the queue would then be started.
     */
    public synchronized void cancelTasksById(final String id) {
        Iterator<QueuedRunnable> queueIter = _queue.iterator();
        QueuedRunnable temp;
        while(queueIter.hasNext()) {
            temp = queueIter.next();
            if(Objects.equals(temp.id, id)) {
                queueIter.remove();
            }
        }

        Wrapper wrapper;
        Runnable r;
        List<Wrapper> cancelled = new ArrayList<>();
        Iterator<Runnable> iter = _runningTasks.iterator();
        while(iter.hasNext()) {
            r = iter.next();
            wrapper = _runnableToWrapper.get(r);
            if(wrapper != null && Objects.equals(wrapper.id, id)) {
                // Records go before the cancel, so the freed slot is already counted when the
                // listener pulls the next queued task.
                _runnableToWrapper.remove(r);
                iter.remove();
                cancelled.add(wrapper);
            }
        }
        // Cancelled after the loop: a cancel starts the next queued task, which adds to _runningTasks.
        for (Wrapper w : cancelled) {
            w.cancel();
        }
    }

    /**
     * Works like cancelTasksById, but a task with the same id and another event type keeps its
     * place in the queue or keeps running.
     */
    public synchronized void cancelTasksByIdAndEventType(final String id, OnEventOverlayBinding.Type event) {
        Wrapper wrapper;
        Runnable r;

        Iterator<QueuedRunnable> queueIter = _queue.iterator();
        QueuedRunnable temp;
        while(queueIter.hasNext()) {
            temp = queueIter.next();
            if(Objects.equals(temp.id, id) && temp.event == event) {
                queueIter.remove();
            }
        }

        List<Wrapper> cancelled = new ArrayList<>();
        Iterator<Runnable> iter = _runningTasks.iterator();
        while(iter.hasNext()) {
            r = iter.next();
            wrapper = _runnableToWrapper.get(r);
            if(wrapper != null && Objects.equals(wrapper.id, id) && wrapper.event == event) {
                _runnableToWrapper.remove(r);
                iter.remove();
                cancelled.add(wrapper);
            }
        }
        for (Wrapper w : cancelled) {
            w.cancel();
        }
    }

    public synchronized void cancelAll() {
        // Clearing first lets the loop cancel inside the iteration: each listener finds an empty
        // queue, so nothing is added to _runningTasks while it is being walked.
        _queue.clear();

        Wrapper r;
        Iterator<Runnable> iter = _runningTasks.iterator();
        while(iter.hasNext()) {
            r = _runnableToWrapper.get(iter.next());
            iter.remove();
            if(r != null) {
                r.cancel();
            }
        }

        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs on whichever thread completes the future, since the listener uses directExecutor.
     * This may be a canceller's thread; the monitor is reentrant, so the nested call back into
     * schedule is allowed.
     */
    private synchronized void onTaskComplete(final Runnable r, final String id) {
        _runnableToWrapper.remove(r);
        _runningTasks.remove(r);
        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable r, final String id, OnEventOverlayBinding.Type event) {
        // The future's value is null and only its completion matters. A runnable that throws still
        // completes it and fires the listener.
        final ListenableFutureTask<Void> task = ListenableFutureTask.<Void>create(r, null);
        task.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(r, id);
            }
        }, MoreExecutors.directExecutor());
        return new Wrapper(task, id, event);
    }

    private synchronized void runNextTask() {
        if(_isPaused) {
            return;
        }

        // schedule checks capacity again, and a task it cannot start goes back to the tail of the
        // queue.
        QueuedRunnable next = _queue.poll();
        if(next != null) {
            schedule(next.runnable, next.id, next.event);
        }
    }

    private static final class QueuedRunnable {

        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }

    }

    private static final class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            // Interrupts the task's thread if it is running, and a task the executor has not yet
            // started never runs. Either way the listener fires on this thread.
            task.cancel(true);
        }

    }

}
