/*
 * Robolectric tests that open the sample's overlays article in the reader and drive its overlays
 * through gestures, button taps and lifecycle calls on the views. Each test checks the result
 * through a view's colour, pressed state or play state, and through the binding service's lookup
 * of overlays by id. open() gives each test a freshly opened article and the service from
 * TestSupport, and stopServer() closes the article before stopping the local server. Because the
 * looper is paused, the tests advance through waitFor and run instead of asserting right after a
 * tap. The last test builds an action group and runs its task directly, without the article.
 */
package com.elretor.zombie.content.overlays.binding;

import static com.elretor.zombie.content.overlays.OverlayArticle.event;
import static com.elretor.zombie.content.overlays.OverlayArticle.run;
import static com.elretor.zombie.content.overlays.OverlayArticle.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.elretor.zombie.TestSupport;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.IPlayableContent;
import com.elretor.zombie.content.delegates.IPlayable.PlayState;
import com.elretor.zombie.content.overlays.OverlayArticle;
import com.elretor.zombie.foliomodel.BaseOverlayAction;
import com.elretor.zombie.foliomodel.OverlayActionGroup;
import com.elretor.zombie.foliomodel.SleepOverlayAction;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.folioview.gesture.HasOnDoubleTapListener;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.stubserver.LocalServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The binding rules the overlay jobs rest on, in the sample's overlays article opened in the reader
 * (colours as in OverlaysTest: the multi-state overlay shows STATE1 or STATE2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class OverlayBindingActionServiceTest
{
    /**
     * The colours that _article.colour reads from a view: STATE1 and STATE2 are the multi-state
     * overlay's two states, and FRAME0 is what the sequence shows while reset.
     */
    private static final int STATE1 = 0xf06464, STATE2 = 0x6464f0, FRAME0 = 0xc80000;

    private OverlayArticle _article;
    private OverlayBindingActionService _service;

    @Before
    public void open() throws Exception
    {
        _article = OverlayArticle.open();
        _service = TestSupport.get(OverlayBindingActionService.class);
    }

    @After
    public void stopServer()
    {
        _article.close();
        LocalServer.stop();
    }

    @Test
    public void actionsOnAnUnknownOrRemovedOverlayAreSkippedAndTheRestOfTheirGroupRuns() throws Exception
    {
        // An id that no overlay registered looks up as null rather than failing.
        assertNull(_service.getOverlayById(_article.article, "nope"));
        View sequence = _article.view("seq");
        ((HasOnGestureListener) sequence).getOnGestureListener().onDown(event(MotionEvent.ACTION_DOWN));
        ((HasOnDoubleTapListener) sequence).getOnDoubleTapListener().onSingleTapConfirmed(event(MotionEvent.ACTION_UP));
        // Waiting for the sequence to leave FRAME0 proves it is playing before the stop is tested.
        waitFor(() -> _article.colour(sequence) != FRAME0);
        // the audio overlay leaves: its stop, first of the button's three, finds no target
        ((IContent) _article.view("aud")).getLifecycleDelegate().onExitFar();
        assertNull(_service.getOverlayById(_article.article, "aud"));
        _article.tap("btnStop");
        // Reaching RESET shows that the button's later actions still ran after the first one was
        // skipped.
        waitFor(() -> ((IPlayableContent) sequence).getPlayDelegate().getPlayState() == PlayState.RESET);
        waitFor(() -> _article.colour(sequence) == FRAME0);
    }

    @Test
    public void theSameEventAgainReplacesTheTasksItsFirstTimeStillRuns() throws Exception
    {
        View mso = _article.view("mso");
        // The first tap must have taken effect, with STATE2 showing, before the second tap is made
        // while its tasks still run.
        _article.tap("btnSleep");
        waitFor(() -> _article.colour(mso) == STATE2);
        _article.tap("btnSleep");
        // only the second sequence goes back, once: the first one's step back would have been undone
        waitFor(() -> _article.colour(mso) == STATE1);
        // After further time has passed the colour is still STATE1, so nothing left over from the
        // first tap changes it later.
        run(1000);
        assertEquals(STATE1, _article.colour(mso));
    }

    @Test
    public void anOverlayRegisteredAfterAStateChangeIsMatchedAgainstIt() throws Exception
    {
        View button = _article.view("btn");
        IContent content = (IContent) button;
        // The button is unregistered before the state change, so the change happens while no
        // registration matches it.
        content.getLifecycleDelegate().onExitFar();
        _article.tap("btnSleep");
        waitFor(() -> _article.colour(_article.view("mso")) == STATE2);
        // While it is unregistered the button is not updated.
        assertFalse(button.isPressed());
        // Registering the button again makes the service match it against the state reached in the
        // meantime, so it comes back pressed.
        content.getLifecycleDelegate().onNear(0, WindowLocation.NEAR_DOWN);
        assertSame(button, _service.getOverlayById(_article.article, "btn"));
        assertTrue(button.isPressed());
    }

    @Test
    public void anotherFolioDropsTheRegistrationsAndTheirBindings() throws Exception
    {
        // For the article's own folio the registration stays in place.
        _service.setCurrentFolio(_article.folio);
        assertSame(_article.view("btn"), _service.getOverlayById(_article.article, "btn"));
        _service.setCurrentFolio(TestSupport.get(LibraryModel.class).getFolios().get("sample-paid"));
        // Switching to another folio clears the registry, so the same view no longer resolves.
        assertNull(_service.getOverlayById(_article.article, "btn"));
        _article.tap("btnReset");
        _article.tap("btnSleep");
        run(1000);
        // The taps no longer reach the multi-state overlay through the dropped bindings, so it
        // stays at STATE1 after the wait.
        assertEquals(STATE1, _article.colour(_article.view("mso")));
    }

    @Test
    public void aParallelGroupEndsEachPassWithItsChildrenAndAnEndlessOneStopsWhenCancelled() throws Exception
    {
        OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.PARALLEL);
        group.actions = Arrays.<BaseOverlayAction>asList(sleep(200), sleep(200));
        group.loopCount = 2;
        long start = System.nanoTime();
        // With two passes of two parallel 200 ms sleeps, each pass ends only when both children
        // have ended, so run() takes at least 2 × 200 = 400 ms, which is 400_000_000 ns.
        OverlayActionTasks.createTaskForAction(group, null, "g", null, _service).run();
        assertTrue(System.nanoTime() - start >= 400_000_000L);
        // as the scheduler cancels a task: it interrupts the task's thread
        group.loopCount = -1;
        Thread endless = new Thread(OverlayActionTasks.createTaskForAction(group, null, "g", null, _service));
        endless.start();
        Thread.sleep(300);
        endless.interrupt();
        // The join waits at most 2000 ms, so a task that ignored the interrupt would fail the test
        // instead of hanging it.
        endless.join(2000);
        assertFalse(endless.isAlive());
    }

    /**
     * Builds a sleep action of the given length in milliseconds for the group test.
     */
    private static SleepOverlayAction sleep(int timeInMs)
    {
        SleepOverlayAction sleep = new SleepOverlayAction();
        sleep.timeInMs = timeInMs;
        return sleep;
    }
}
