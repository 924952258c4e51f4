/*
 * Runs one test for each overlay kind in the sample's overlays article, each on a freshly opened
 * OverlayArticle that is closed, with its server stopped, afterwards. Most checks read the
 * on-screen colour at a view's middle and compare it with the picture colours in the constants.
 * They wait with OverlayArticle.waitFor where a change comes from animation or a background
 * thread. Gestures reach the overlays either as real touch events sent to the reader or by calling
 * an overlay's gesture listeners directly. Audio and video have their media length registered with
 * Robolectric's media player before they start.
 */
package com.elretor.zombie.content.overlays;

import static com.elretor.zombie.content.overlays.OverlayArticle.event;
import static com.elretor.zombie.content.overlays.OverlayArticle.run;
import static com.elretor.zombie.content.overlays.OverlayArticle.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elretor.zombie.InAppBrowserActivity;
import com.elretor.zombie.R;
import com.elretor.zombie.content.IPlayableContent;
import com.elretor.zombie.content.delegates.IPlayable.PlayState;
import com.elretor.zombie.folioview.gesture.HasOnDoubleTapListener;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.folioview.gesture.OnGestureListener;
import com.elretor.zombie.folioview.gesture.OnGestureListener.Vector2D;
import com.elretor.zombie.folioview.view.ScrollView2D;
import com.elretor.zombie.foliomodel.AudioOverlay;
import com.elretor.zombie.foliomodel.VideoOverlay;
import com.elretor.zombie.stubserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each overlay job of the sample's overlays article, opened in the reader from the program's start.
 * Colours are the centre colours of the sample's pictures (stubs/folios/sample-free/overlays/res).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class OverlaysTest
{
    /**
     * Expected colours as 24-bit RGB with alpha dropped, matching what OverlayArticle.colour
     * returns after masking with 0xffffff.
     */
    private static final int IMAGE = 0x783ca0, PAN = 0x3c8ca0, SLIDE1 = 0xe6b43c, SLIDE2 = 0x3cb4e6, DOT = 0xb4b4b4, DOT_ON = 0x282828,
            STATE1 = 0xf06464, STATE2 = 0x6464f0, FRAME0 = 0xc80000, FRAME1 = 0x00c800, BUTTON = 0xc8781e, BUTTON_DOWN = 0x965014;

    private OverlayArticle _article;

    @Before
    public void open() throws Exception
    {
        _article = OverlayArticle.open();
    }

    @After
    public void stopServer()
    {
        // The reader is closed before the server stops, so its overlays have stopped before the
        // next test builds a new article.
        _article.close();
        LocalServer.stop();
    }

    @Test
    public void anImageShowsItsPicture()
    {
        assertEquals(IMAGE, _article.colour(_article.view("img")));
    }

    @Test
    public void aPanZoomImageWakesOnATapZoomsOnAPinchAndResetsOnADoubleTap() throws Exception
    {
        ScrollView2D pan = _article.view("pan");
        float[] at = OverlayArticle.middle(pan);
        // The zoomable content starts invisible and only shows once a tap wakes it.
        assertEquals(View.INVISIBLE, pan.getContentView().getVisibility());
        tap(at);
        assertEquals(PAN, _article.colour(pan));
        // The content width before the pinch, compared afterwards to prove the zoom and, after the
        // double tap, its reset.
        int width = pan.getContentView().getWidth();
        _article.touch(MotionEvent.ACTION_DOWN, at[0] - 40, at[1]);
        // A second finger goes down: ACTION_POINTER_DOWN with pointer index 1 shifted into the
        // action, the two fingers starting 80 px apart around the middle.
        _article.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at[0] - 40, at[1], at[0] + 40, at[1]);
        // Each step spreads the fingers 8 px further on each side, from 48 to 120 px off the
        // middle. That is ten moves, widening the gap from 96 to 240 px.
        for (int d = 48; d <= 120; d += 8)
            _article.touch(MotionEvent.ACTION_MOVE, at[0] - d, at[1], at[0] + d, at[1]);
        _article.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at[0] - 120, at[1], at[0] + 120, at[1]);
        run(500);
        assertTrue(pan.getContentView().getWidth() > width);
        _article.doubleTap(at);
        run(400);
        assertEquals(View.INVISIBLE, pan.getContentView().getVisibility());
        assertEquals(width, pan.getContentView().getWidth());
    }

    @Test
    public void aSlideshowPlaysOnEnteringViewItsDotsFollowAndADotStopsIt() throws Exception
    {
        // The first slide shows on entering view; the waitFor then advances the looper's clock
        // until the slideshow reaches the second slide.
        assertEquals(SLIDE1, _article.colour(_article.view("slides")));
        waitFor(() -> _article.colour(_article.view("slides")) == SLIDE2);
        assertEquals(DOT, _article.colour(_article.view("slides_sl1")));
        assertEquals(DOT_ON, _article.colour(_article.view("slides_sl2")));
        // Tapping the first dot goes back to slide 1. The 3 s run afterwards checks that the show
        // stays there and that the first dot is now the highlighted one.
        _article.tap("slides_sl1");
        waitFor(() -> _article.colour(_article.view("slides")) == SLIDE1);
        run(3000);
        assertEquals(SLIDE1, _article.colour(_article.view("slides")));
        assertEquals(DOT_ON, _article.colour(_article.view("slides_sl1")));
    }

    @Test
    public void aMultiStateOverlayChangesStateOnAButtonASwipeAndADoubleTap() throws Exception
    {
        View mso = _article.view("mso");
        assertEquals(STATE1, _article.colour(mso));
        // the image sequence of the default state plays on its own once the state is in view and focused
        waitFor(() -> _article.colour(_article.view("spin")) != FRAME0);
        _article.tap("btn");
        waitFor(() -> _article.colour(mso) == STATE2);
        // The button's look follows the state and shows pressed while the overlay is in its second
        // state.
        waitFor(() -> _article.colour(_article.view("btn")) == BUTTON_DOWN);
        OnGestureListener swipe = ((HasOnGestureListener) mso).getOnGestureListener();
        swipe.onDown(event(MotionEvent.ACTION_DOWN));
        // canScroll gets a move of half the overlay's width with 3 px vertical, and its descriptor
        // goes straight to doScroll, so the swipe changes state.
        swipe.doScroll(null, null, swipe.canScroll(new Vector2D(mso.getWidth() / 2, 3)));
        waitFor(() -> _article.colour(mso) == STATE1);
        waitFor(() -> _article.colour(_article.view("btn")) == BUTTON);
        _article.tap("btn");
        waitFor(() -> _article.colour(mso) == STATE2);
        ((HasOnDoubleTapListener) mso).getOnDoubleTapListener().onDoubleTap(event(MotionEvent.ACTION_DOWN));
        // A double tap brings the overlay back from its second state to its first.
        waitFor(() -> _article.colour(mso) == STATE1);
    }

    @Test
    public void anImageSequencePlaysAndPausesOnATapAndScrubsOnASwipe() throws Exception
    {
        View seq = _article.view("seq");
        HasOnDoubleTapListener taps = (HasOnDoubleTapListener) seq;
        OnGestureListener gestures = ((HasOnGestureListener) seq).getOnGestureListener();
        assertEquals(FRAME0, _article.colour(seq));
        // onDown comes before the confirmed single tap, as in OverlayArticle.tap.
        gestures.onDown(event(MotionEvent.ACTION_DOWN));
        taps.getOnDoubleTapListener().onSingleTapConfirmed(event(MotionEvent.ACTION_UP));
        waitFor(() -> _article.colour(seq) == FRAME1);
        taps.getOnDoubleTapListener().onSingleTapConfirmed(event(MotionEvent.ACTION_UP));
        // The second confirmed tap pauses playback; the unchanged colour after 1 s of looper time
        // shows that no frame advanced.
        assertEquals(PlayState.PAUSED, ((IPlayableContent) seq).getPlayDelegate().getPlayState());
        int paused = _article.colour(seq);
        run(1000);
        assertEquals(paused, _article.colour(seq));
        gestures.onDown(event(MotionEvent.ACTION_DOWN));
        // A horizontal swipe of a third of the width plus one pixel scrubs to another frame while
        // playback stays paused.
        gestures.doScroll(null, null, gestures.canScroll(new Vector2D(seq.getWidth() / 3 + 1, 0)));
        waitFor(() -> _article.colour(seq) != paused);
    }

    @Test
    public void aScrollableFrameScrollsAlongItsAllowedAxisUpToItsEnd()
    {
        View frame = _article.view("frame");
        OnGestureListener gestures = ((HasOnGestureListener) frame).getOnGestureListener();
        assertTrue(gestures.onDown(event(MotionEvent.ACTION_DOWN)));
        // A purely vertical move is refused with null, because this frame scrolls only
        // horizontally.
        assertEquals(null, gestures.canScroll(new Vector2D(0, 30)));
        // A 1000 px request is more than the room left, so consumed.x is capped at the strip's
        // width minus the frame's width, within 1 px. For example, a 600 px strip in a 200 px
        // frame gives 400.
        OnGestureListener.ScrollDescriptor scroll = gestures.canScroll(new Vector2D(1000, 0));
        int end = _article.view("strip").getWidth() - frame.getWidth();
        assertEquals(end, scroll.consumed.x, 1);
        gestures.doScroll(null, null, scroll);
        assertEquals(end, frame.getScrollX(), 1);
        // Once at the end, even a further 10 px move is refused.
        assertEquals(null, gestures.canScroll(new Vector2D(10, 0)));
    }

    @Test
    public void buttonsChangeStateSleepPlayASlideshowResetAndOpenALink() throws Exception
    {
        View mso = _article.view("mso");
        _article.tap("btnSleep");
        // btnSleep switches to the second state and, after a while, back to the first.
        waitFor(() -> _article.colour(mso) == STATE2);
        waitFor(() -> _article.colour(mso) == STATE1);
        _article.tap("btnSlides");
        waitFor(() -> _article.colour(mso) == STATE2);
        // After btnSlides the overlay holds the second state for at least 1 s.
        run(1000);
        assertEquals(STATE2, _article.colour(mso));
        _article.tap("btnReset");
        waitFor(() -> _article.colour(mso) == STATE1);
        _article.tap("btnLink");
        // btnLink moves the folio's focus to the article at index 1.
        waitFor(() -> _article.folio.getScrollPosition().getFocusIndex() == 1);
    }

    @Test
    public void hyperlinksOpenAnArticleOfTheFolioAndTheInAppBrowser() throws Exception
    {
        _article.tap("toWeb");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The web link opens InAppBrowserActivity with the page address as its "url" extra.
        assertEquals("http://127.0.0.1:18080/", browser.getStringExtra("url"));
        _article.tap("toCover");
        waitFor(() -> _article.folio.getScrollPosition().getFocusIndex() == 0);
    }

    @Test
    public void audioPlaysOnAButtonAndGoesOnInTheBackgroundUnderItsNotification() throws Exception
    {
        IPlayableContent audio = _article.view("aud");
        // Registers the overlay's own media uri before the tap, so Robolectric's media player can
        // prepare it.
        media(((AudioOverlay) ((IOverlayView) audio).getData()).uri);
        _article.tap("btn");
        waitFor(() -> audio.getPlayDelegate().getPlayState() == PlayState.PLAYING);
        // The player asks BackgroundAudioService to update its notification. Robolectric only
        // records started services, so the service is built by hand with that intent.
        Intent update = lastStartedService();
        assertEquals("UPDATE_BACKGROUND_AUDIO_NOTIFICATION", update.getAction());
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, update).create();
        // Start ids 1, 2 and 3 number the three commands the service receives in turn.
        service.startCommand(0, 1);
        // The notification's RemoteViews are inflated, so its title can be read and its buttons
        // clicked.
        View notification = shadowOf(service.get()).getLastForegroundNotification().contentView
                .apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("Overlays", ((TextView) notification.findViewById(R.id.background_audio_title_textview)).getText().toString());
        // its play/pause button, then its stop button
        notification.findViewById(R.id.background_audio_button_imageview).performClick();
        // After each click, the latest recorded service intent is delivered as the service's next
        // command.
        service.withIntent(lastStartedService()).startCommand(0, 2);
        assertEquals(PlayState.PAUSED, audio.getPlayDelegate().getPlayState());
        notification.findViewById(R.id.background_audio_stop_button_imageview).performClick();
        service.withIntent(lastStartedService()).startCommand(0, 3);
        assertEquals(PlayState.RESET, audio.getPlayDelegate().getPlayState());
        // The stop command ends the service through stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void videoPlaysInTheArticleThenFullscreenWhereItLeftOff() throws Exception
    {
        View video = _article.view("vid");
        media(((VideoOverlay) ((IOverlayView) video).getData()).uri);
        ((HasOnDoubleTapListener) video).getOnDoubleTapListener().onSingleTapConfirmed(event(MotionEvent.ACTION_UP));
        run(100);
        CustomVideoView inline = (CustomVideoView) video.findViewById(R.id.videoView);
        // The test hands the inline player a 50 x 40 surface itself, so that playback can start.
        inline.onSurfaceTextureAvailable(new SurfaceTexture(0), 50, 40);
        waitFor(() -> inline.getState() == CustomVideoView.State.PLAYING);
        assertEquals(View.VISIBLE, video.findViewById(R.id.videoContainer).getVisibility());
        // Half a second of play, so the fullscreen player must resume at 500 ms or later.
        run(500);
        video.findViewById(R.id.buttonFullscreen).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        FullscreenVideoActivity fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup().get();
        CustomVideoView big = (CustomVideoView) fullscreen.findViewById(R.id.fullscreen_video);
        big.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        waitFor(() -> big.getState() == CustomVideoView.State.PLAYING);
        assertTrue(big.getProgress() >= 500);
    }

    @Test
    public void aWebOverlayLoadsItsPageOnEnteringView()
    {
        String url = shadowOf((android.webkit.WebView) _article.view("webov")).getLastLoadedUrl();
        // The web overlay loads a local file from the article's res/web folder.
        assertTrue(url, url.startsWith("file://") && url.endsWith("/res/web/index.html"));
    }

    // ---------------------------------------------------------------------------------------------

    private void tap(float[] at) throws Exception
    {
        _article.touch(MotionEvent.ACTION_DOWN, at);
        _article.touch(MotionEvent.ACTION_UP, at);
        // Gives the tap 400 ms of looper and real time, so its effect, such as the pan view
        // waking, has happened before the caller checks.
        run(400);
    }

    private static Intent lastStartedService()
    {
        Intent last = null;
        // Drains every recorded started-service intent and keeps the last, so intents from earlier
        // steps are skipped; returns null if none was started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) last = i;
        return last;
    }

    /** The media file as Robolectric's media player knows it: twenty seconds long. */
    private static void media(Uri uri)
    {
        // MediaInfo(20000, 0) gives a 20 s duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

}
