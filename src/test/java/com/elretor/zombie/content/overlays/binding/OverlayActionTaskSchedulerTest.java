/*
 * Checks that cancelling by overlay id stops that id's queued and running tasks but leaves another
 * id's running task alone, and that the freed place goes to the next task in line.
 */
package com.elretor.zombie.content.overlays.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elretor.zombie.foliomodel.OnEventOverlayBinding;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OverlayActionTaskSchedulerTest
{
    private static final OnEventOverlayBinding.Type CLICK = OnEventOverlayBinding.Type.CLICK;

    /**
     * Cancelling an overlay's tasks while two run and others wait: its queued task is dropped, its running one
     * stopped, and the freed place goes to the next queued task; the other running task goes on.
     */
    @Test
    public void cancellingOneOfTheRunningTasksDropsItsQueuedOnesAndStartsTheNext() throws Exception
    {
        // Pool threads append to this list while the test thread reads it, so it uses
        // copy-on-write.
        final List<String> ran = new CopyOnWriteArrayList<String>();
        final CountDownLatch running = new CountDownLatch(2);
        final CountDownLatch done = new CountDownLatch(2);
        // The limit is 2, so a and x take both places and the two tasks scheduled after them wait.
        OverlayActionTaskScheduler scheduler = new OverlayActionTaskScheduler(Executors.newCachedThreadPool(), 2);
        for (final String id : new String[] { "a", "x" })
        {
            scheduler.schedule(() -> {
                running.countDown();
                try
                {
                    Thread.sleep(3000);
                    ran.add(id + " finished");
                }
                catch (InterruptedException e)
                {
                    // A cancelled running task sees an interrupt here. Only this path and task b
                    // count down done, so done reaches zero once a is stopped and b has run.
                    ran.add(id + " stopped");
                    done.countDown();
                }
            }, id, CLICK);
        }
        scheduler.schedule(() -> ran.add("a again"), "a", CLICK);
        scheduler.schedule(() -> {
            ran.add("b");
            done.countDown();
        }, "b", CLICK);
        assertTrue(running.await(5, TimeUnit.SECONDS));
        scheduler.cancelTasksById("a");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The TreeSet sorts the entries, so thread order does not matter. The queued "a again" was
        // dropped, and x is still in its 3-second sleep, so neither shows.
        assertEquals("[a stopped, b]", new TreeSet<String>(ran).toString());
    }
}
