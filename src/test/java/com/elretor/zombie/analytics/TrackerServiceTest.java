/*
 * Checks the analytics hits that ADMS_Measurement's shared instance records during a session.
 * setUp starts the server, clears earlier hits and sets up the library activity, whose latest
 * dialog is the tracking prompt that answerPrompt answers. One test accepts and follows the
 * download, opening, purchase start, overlay start and stop, and app close, checking each hit's
 * kind, app state, events and eVars by list index. The other two decline the prompt or opt out in
 * settings, then read the same folio and expect no hits.
 */
package com.elretor.zombie.analytics;

import static com.elretor.zombie.TestSupport.get;
import static com.elretor.zombie.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ListView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.library.settings.SettingsActivity;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Analytics from the user's side: the opt-in prompt on the library screen, then the events of a folio's
 * download, opening, overlays and purchase as the measurement stand-in records them, and none after an opt-out.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TrackerServiceTest
{
    /**
     * The same instance the app code records into, so it holds the hits from anywhere in the app.
     * setUp clears it before each test.
     */
    private final ADMS_Measurement _measurement = ADMS_Measurement.sharedInstance(null);
    private ActivityController<LibraryActivity> _library;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startServer();
        _measurement.clearHits();
        // Setting up the library activity raises the tracking prompt that each test answers first.
        _library = Robolectric.buildActivity(LibraryActivity.class).setup();
    }

    @After
    public void tearDown()
    {
        // Stops the server that startServer started in setUp.
        LocalServer.stop();
    }

    @Test
    public void appFolioPurchaseAndOverlayEventsAreRecordedWhileTrackingIsOn() throws Exception
    {
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> hit("App Startup", null) != null);
        ActivityController<FolioActivity> reader = TestSupport.openFolio("sample-free");
        waitFor(() -> hit("Content View", null) != null);
        // Index 3 of the eVars list holds the folio id for both download hits.
        assertEquals("sample-free", hit("Issue Download Started", null).evars.get(3));
        assertEquals("sample-free", hit("Issue Download Completed", null).evars.get(3));
        ADMS_Measurement.Hit view = hit("Content View", null);
        assertEquals("track", view.kind);
        assertEquals("Content View | sample-free | Cover", view.appState);
        assertEquals("event2,event35", view.events);

        // The paid folio's purchase is started through the operation factory, with the library
        // activity passed along, and the test waits only for its start to be recorded.
        Folio paid = get(LibraryModel.class).getFolios().get("sample-paid");
        get(OperationFactory.class).createFolioPurchase(paid, _library.get()).start(get(BackgroundExecutor.class));
        waitFor(() -> hit("Issue Purchase Started", null) != null);
        ADMS_Measurement.Hit purchase = hit("Issue Purchase Started", null);
        assertEquals("event6,purchase", purchase.events);
        // The assertion message is the actual products string, so a failure shows it.
        assertTrue(purchase.products, purchase.products.startsWith("single;com.elretor.zombie.sample.paid1"));

        // The overlays page starts its slideshow by itself. Index 10 of the eVars names the
        // overlay, 11 its type and 12 how it started; going back to the cover records the stop.
        navigate("navto://overlays");
        waitFor(() -> hit("Overlay Started", "slides") != null);
        ADMS_Measurement.Hit start = hit("Overlay Started", "slides");
        assertEquals("trackLink", start.kind);
        assertEquals("slideshow", start.evars.get(11));
        assertEquals("auto-start", start.evars.get(12));
        navigate("navto://cover");
        waitFor(() -> hit("Overlay Stopped", "slides") != null);

        // Destroying the reader and pausing and stopping the library screen leads to the App Close
        // hit.
        reader.pause().stop().destroy();
        _library.pause().stop();
        waitFor(() -> hit("App Close", null) != null);
    }

    @Test
    public void nothingIsRecordedAfterThePromptIsDeclined() throws Exception
    {
        answerPrompt(DialogInterface.BUTTON_NEGATIVE);
        // Declining turns tracking off at once, before anything is read.
        assertFalse(get(TrackerService.class).getTrackerEnabled());
        readFolioWithOverlays();
        assertTrue(hits().isEmpty());
    }

    @Test
    public void nothingIsRecordedAfterOptingOutInSettings() throws Exception
    {
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> hit("App Startup", null) != null);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListView list = settings.get().findViewById(android.R.id.list);
        // Passes the first row's view, position 0 and its id, as a tap on the first preference
        // would. That row switches tracking off.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertFalse(get(TrackerService.class).getTrackerEnabled());
        settings.pause().stop().destroy();
        // Hits from before the opt-out are cleared, so the check covers only what comes after it.
        _measurement.clearHits();
        readFolioWithOverlays();
        assertTrue(hits().isEmpty());
    }

    /**
     * Casts the latest dialog, so the tracking prompt must be the last dialog shown.
     */
    private void answerPrompt(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Downloads and opens the folio, then shows the page whose slideshow starts by itself. */
    private void readFolioWithOverlays() throws Exception
    {
        // The 40 rounds of idling and 100 ms sleeps give the slideshow that starts by itself about
        // 4 s to record hits, if it would record any.
        TestSupport.openFolio("sample-free");
        navigate("navto://overlays");
        for (int i = 0; i < 40; i++)
        {
            waitFor(() -> true);
            Thread.sleep(100);
        }
    }

    /**
     * Hands the nav URI to the app's NavigationController, as a link in the page would.
     */
    private static void navigate(String uri)
    {
        get(NavigationController.class).handleNavToUri(Uri.parse(uri));
    }

    private List<ADMS_Measurement.Hit> hits()
    {
        return _measurement.getHits();
    }

    /** The first hit whose page name starts with the event's name (and for the overlay, if given). */
    private ADMS_Measurement.Hit hit(String event, String overlay)
    {
        // Matches on the app state's prefix. A null overlay matches any hit, otherwise eVar index
        // 10 must equal it, and the earliest matching hit wins.
        for (ADMS_Measurement.Hit hit : hits())
        {
            if (hit.appState.startsWith(event) && (overlay == null || overlay.equals(hit.evars.get(10))))
            {
                return hit;
            }
        }
        return null;
    }
}
