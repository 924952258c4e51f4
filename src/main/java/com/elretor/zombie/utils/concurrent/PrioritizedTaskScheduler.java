package com.elretor.zombie.utils.concurrent;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A TaskScheduler whose waiting tasks run in ascending priority order (smallest first; a null
 * priority runs after all others; equal priorities in arrival order). Scheduling a task that is
 * already waiting only changes its priority. A cancelled task leaves the queue or frees its slot.
 *
 * @param <T> priority type
 */
public class PrioritizedTaskScheduler<T extends Comparable<? super T>> extends TaskScheduler {

    public enum PreemptionOptions {
        /** Waiting tasks wait for a free slot. */
        NOT_ALLOWED,
        /** A task more urgent than the least urgent running one cancels that one to take its slot. */
        ALLOWED
    }

    /**
     * One counter for all schedulers. Among equal priorities, the entry created first runs first.
     */
    private static final AtomicLong NEXT_ORDER = new AtomicLong();

    private final PriorityBlockingQueue<Runnable> _queue;
    private final PreemptionOptions _preemption;
    /**
     * Keyed by identity, so tasks that are equal under equals() stay separate entries.
     */
    private final Map<ListenableFutureTask<?>, Entry> _entries = new IdentityHashMap<ListenableFutureTask<?>, Entry>();

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemption) {
        this(executor, new PriorityBlockingQueue<Runnable>(11, new EntryComparator()), maxSimultaneousTasks, preemption);
    }

    private PrioritizedTaskScheduler(Executor executor, PriorityBlockingQueue<Runnable> queue,
            int maxSimultaneousTasks, PreemptionOptions preemption) {
        super(executor, queue, maxSimultaneousTasks);
        _queue = queue;
        _preemption = preemption;
    }

    /**
     * Schedules the task with the given priority (may be null). If the task is already waiting, only
     * its priority changes; if it is running or done, nothing happens.
     */
    public void schedule(final ListenableFutureTask<?> task, T priority) {
        ListenableFutureTask<?> toPreempt = null;
        synchronized (this) {
            // A task that has already finished or been cancelled is not queued again.
            if (task.isDone())
                return;
            Entry entry = _entries.get(task);
            if (entry != null) {
                // The priority is changed only while the entry is out of the queue. A queued entry
                // is not reordered when its key changes.
                if (_queue.remove(entry)) {
                    entry._priority = priority;
                    _queue.add(entry);
                }
                else {
                    // running: its priority no longer matters
                    return;
                }
            }
            else {
                final Entry newEntry = new Entry(task, priority);
                entry = newEntry;
                _entries.put(task, newEntry);
                // With directExecutor this runs on the thread that completes or cancels the task.
                // It runs right here if the task is already done, and it may take this lock again
                // on the same thread.
                task.addListener(new Runnable() {
                    @Override
                    public void run() {
                        onTaskDone(newEntry);
                    }
                }, MoreExecutors.directExecutor());
                // If the task finished before the listener was added, onTaskDone has already
                // removed the entry, so it must not be queued.
                if (task.isDone())
                    return;
                schedule(newEntry);
            }
            // contains() is true only while the new or updated entry is still waiting.
            if (_preemption == PreemptionOptions.ALLOWED && _queue.contains(entry) && !hasCapacityToRun()) {
                Entry leastUrgent = null;
                for (Runnable running : getRunningTasks()) {
                    // A greater value means less urgent. A null priority counts as the least
                    // urgent of all.
                    if (leastUrgent == null || COMPARATOR.compare(running, leastUrgent) > 0)
                        leastUrgent = (Entry) running;
                }
                // Only a strictly more urgent task preempts. With equal priorities the waiting
                // entry has the larger order, so it compares greater and preempts nothing.
                if (leastUrgent != null && COMPARATOR.compare(entry, leastUrgent) < 0)
                    toPreempt = leastUrgent._task;
            }
        }
        // Cancelled outside the lock: the task's listeners may call back into their owners.
        if (toPreempt != null)
            toPreempt.cancel(true);
    }

    /**
     * Cancels every waiting and running task.
     */
    @Override
    public void cancelAll() {
        List<ListenableFutureTask<?>> tasks;
        synchronized (this) {
            // Copied under the lock and cancelled outside it, because each cancel runs onTaskDone
            // and other listeners.
            tasks = new ArrayList<ListenableFutureTask<?>>(_entries.keySet());
        }
        for (ListenableFutureTask<?> task : tasks)
            task.cancel(true);
        super.cancelAll();
    }

    private synchronized void onTaskDone(Entry entry) {
        _entries.remove(entry._task);
        // A waiting entry is simply dropped from the queue. One that is not in the queue but was
        // cancelled was running.
        if (!_queue.remove(entry) && entry._task.isCancelled()) {
            // frees the slot now rather than when the interrupted task returns
            cancel(entry);
        }
    }

    private static final Comparator<Runnable> COMPARATOR = new EntryComparator();

    private static class EntryComparator implements Comparator<Runnable> {
        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public int compare(Runnable a, Runnable b) {
            Entry x = (Entry) a;
            Entry y = (Entry) b;
            int result;
            // A null priority sorts after everything: x null and y 5 gives 1, x 5 and y null gives
            // -1, both null gives 0.
            if (x._priority == null || y._priority == null)
                result = x._priority == null ? (y._priority == null ? 0 : 1) : -1;
            else
                result = ((Comparable) x._priority).compareTo(y._priority);
            // Ties fall back to creation order, so the comparison never returns 0 for two
            // different entries.
            return result != 0 ? result : Long.compare(x._order, y._order);
        }
    }

    private static class Entry implements Runnable {
        final ListenableFutureTask<?> _task;
        /**
         * Fixed at creation, so a task whose priority is changed keeps its original place among
         * equal priorities.
         */
        final long _order = NEXT_ORDER.incrementAndGet();
        volatile Object _priority;

        Entry(ListenableFutureTask<?> task, Object priority) {
            _task = task;
            _priority = priority;
        }

        @Override
        public void run() {
            _task.run();
        }
    }
}
