/*
 * Tests the order in which PrioritizedTaskScheduler starts tasks, how rescheduling and cancelling
 * affect that order, and what preemption and cancelAll do. The executor does not run anything
 * itself. It only queues each task the scheduler hands over in _pending, and runAll later runs
 * them one by one on the test thread. This lets a test schedule every task before any of them
 * runs. _ran records the name of each task that actually ran, in order, and each test compares
 * that list with the expected order.
 */
package com.elretor.zombie.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class PrioritizedTaskSchedulerTest
{
    private final List<Runnable> _pending = new ArrayList<Runnable>();
    /**
     * Adding to a list instead of starting a thread means a task hand-over never runs user code
     * during schedule().
     */
    private final Executor _executor = _pending::add;
    private final List<String> _ran = new ArrayList<String>();

    @Test
    public void waitingTasksRunByAscendingPriorityNullLast()
    {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1);
        ListenableFutureTask<Void> a = task("a"), b = task("b"), c = task("c"), d = task("d"), e = task("e");
        scheduler.schedule(a, 5); // takes the free slot
        scheduler.schedule(b, null);
        scheduler.schedule(c, 3);
        scheduler.schedule(d, 1);
        scheduler.schedule(e, 2);
        scheduler.schedule(c, 0); // rescheduling only changes the priority
        // d, the most urgent waiting task, is cancelled, so its run does nothing. After a, the run
        // order is then c (priority 0), e (priority 2), and last b, whose priority is null.
        d.cancel(true);
        // Each finished task frees the single slot, so the scheduler submits the next task while
        // runAll is still looping.
        runAll();
        assertEquals(Arrays.asList("a", "c", "e", "b"), _ran);
    }

    @Test
    public void moreUrgentTaskPreemptsAndCancelAllEmptiesTheScheduler()
    {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        ListenableFutureTask<Void> a = task("a"), b = task("b"), c = task("c");
        scheduler.schedule(a, 5);
        // Priority 1 beats the running task's 5, so a is cancelled to free the slot for b.
        scheduler.schedule(b, 1);
        assertTrue(a.isCancelled());
        // Priority 9 is less urgent than the running b, so c waits instead of preempting.
        scheduler.schedule(c, 9);
        runAll();
        // a is missing because its queued runnable was cancelled before runAll reached it.
        assertEquals(Arrays.asList("b", "c"), _ran);

        ListenableFutureTask<Void> x = task("x"), y = task("y");
        scheduler.schedule(x, 1);
        scheduler.schedule(y, 2);
        scheduler.cancelAll();
        assertTrue(x.isCancelled() && y.isCancelled());
        scheduler.schedule(task("z"), 1); // the slot is free again
        runAll();
        assertEquals(Arrays.asList("b", "c", "z"), _ran);
    }

    private ListenableFutureTask<Void> task(final String name)
    {
        // The result value is null and unused; only the side effect of recording the name matters.
        return ListenableFutureTask.create(() -> _ran.add(name), null);
    }

    private void runAll()
    {
        while (!_pending.isEmpty())
        {
            // Taking from the front keeps hand-over order. Tasks queued while one runs are picked
            // up by the same loop.
            _pending.remove(0).run();
        }
    }
}
