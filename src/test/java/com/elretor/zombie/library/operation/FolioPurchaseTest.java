/*
 * Each test starts the local server and the library activity, then waits until the paid folio's
 * cover shows the store price and the refresh is over. It records every operation the
 * OperationManager starts, so a test can pick out the FolioPurchase that a tap set off. The looper
 * mode is PAUSED, so work posted to the main thread runs while waitFor polls, and each view lookup
 * reads the live tree again. PurchasingManager is reset before and after each test, so receipts
 * and user ids one test adds never reach the next.
 */
package com.elretor.zombie.library.operation;

import static com.elretor.zombie.TestSupport.get;
import static com.elretor.zombie.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.jsapi.LibraryApiMediator;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.exceptions.PurchasingException;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Buying the paid sample folio from the library, with the store stand-in answering unpaid unless the test says so. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FolioPurchaseTest
{
    private LibraryActivity _activity;
    private Folio _folio;
    /**
     * Filled from the add signal while the test thread scans it; the copy-on-write list lets both
     * happen without a concurrent-modification failure.
     */
    private final List<Operation<?>> _started = new CopyOnWriteArrayList<Operation<?>>();

    @Before
    public void setUp() throws Exception
    {
        PurchasingManager.reset();
        TestSupport.startServer();
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final LibraryModel library = get(LibraryModel.class);
        // the library shows the paid folio with the store's price once its refresh is over
        waitFor(() -> "$1.99".equals(action()) && library.getCurrentStateChangingOperation() == null);
        _folio = library.getFolios().get("sample-paid");
        get(OperationManager.class).getCurrentOperations().getAddSignal().add(_started::addAll);
    }

    @After
    public void tearDown()
    {
        // Stops the server that setUp started.
        LocalServer.stop();
        PurchasingManager.reset();
    }

    @Test
    public void unpaidFolioCannotBeOpenedAndStaysLocked() throws Exception
    {
        // a tap on the cover of a paid folio not bought starts a purchase, not the reader
        ((View) find(_activity.getWindow().getDecorView(), "Issue 2").getParent()).performClick();
        Operation<?> purchase = finishedPurchase();
        // With no receipt in PurchasingManager the purchase ends in a PurchasingException, and the
        // reader is not started.
        assertTrue(purchase.getThrowable() instanceof PurchasingException);
        assertNull(shadowOf(_activity).getNextStartedActivity());
        assertTrue(_folio.canPurchase());
        assertFalse(_folio.isViewable());
        // The cover must show the price again once the purchase attempt is over.
        waitFor(() -> "$1.99".equals(action()));
        // nor can it be fetched past the cover: the server refuses the unpaid download
        FolioDownload download = get(OperationFactory.class).createFolioDownload(_folio);
        // Started straight from the factory, so no cover check stands in the way and the outcome
        // rests on the server's answer.
        download.start(get(BackgroundExecutor.class));
        waitFor(download::isDone);
        assertEquals(OperationState.FAILED, download.getState());
        assertFalse(_folio.isInstalled());
    }

    @Test
    public void htmlPurchaseTransactionReportsThePurchaseFailure() throws Exception
    {
        // the library page's bridge: what it is sent, and what it sends
        final List<String> updates = new CopyOnWriteArrayList<String>();
        // The anonymous WebView overrides loadUrl, so each script the bridge sends to the page is
        // kept as text instead of run.
        LibraryApiMediator bridge = new LibraryApiMediator(new WebView(_activity)
        {
            @Override
            public void loadUrl(String url)
            {
                updates.add(url);
            }
        });
        // The messages follow the page's handshake: bridge set up, API ready, then actions that
        // add transaction t1 for sample-paid and call its start method.
        bridge.out("{event:{type:'BridgeInitialized', bridgeLocation:'bridge'}}");
        bridge.out("{event:{type:'LibraryAPIReady', version:'2.0', id:'page'}}");
        bridge.out("{event:{type:'LibraryAPIActions', actions:["
                + "{action:'add', path:'transactionManager', data:{type:'PurchaseTransaction', id:'t1', folio:'sample-paid'}},"
                + "{action:'call', path:\"transactionManager._allTransactions['t1']\", data:{method:'start'}}]}}");
        // The removal of t1 marks the transaction as over; only then are the captured updates
        // checked for its error.
        waitFor(() -> updates.toString().contains("\"remove\":\"t1\""));
        // All updates are printed as the assertion message when the -210 error is absent.
        assertTrue(updates.toString(), updates.toString().contains("{\"error\":{\"code\":-210}}"));
        assertTrue(_folio.canPurchase());
    }

    @Test
    public void alreadyOwnedFolioIsRegisteredWithItsStoreReceiptAndBecomesViewable() throws Exception
    {
        // A store receipt for the paid folio's product makes the purchase find the folio already
        // owned.
        PurchasingManager.setUserId("store-user");
        PurchasingManager.addReceipt(new Receipt("com.elretor.zombie.sample.paid1", Item.ItemType.ENTITLED, "token-1", null));
        coverButton().performClick();
        Operation<?> purchase = finishedPurchase();
        assertNull(purchase.getThrowable());
        // The "receipt" entitlement shows the store receipt was registered instead of the purchase
        // failing.
        assertEquals("receipt", _folio.getEntitlementType());
        // the entitlement server took the receipt: the folio downloads and opens
        waitFor(() -> "Download".equals(action()));
        coverButton().performClick();
        // A second tap downloads the folio, and the wait lasts until it is viewable.
        waitFor(_folio::isViewable);
    }

    private Operation<?> finishedPurchase() throws Exception
    {
        // Polled because a purchase lands in _started only once the OperationManager starts it;
        // purchase() is called again on each poll.
        waitFor(() -> purchase() != null && purchase().isDone());
        return purchase();
    }

    private Operation<?> purchase()
    {
        // Returns the first FolioPurchase in start order, or null before one has started.
        for (Operation<?> operation : _started)
        {
            if (operation instanceof FolioPurchase)
            {
                return operation;
            }
        }
        return null;
    }

    /** The action button on the paid folio's cover, or null while the cover is not shown. */
    private Button coverButton()
    {
        // The visible "Issue 2" subtitle is found first, and its parent is taken as the cover
        // layout that holds the action button.
        View issue = find(_activity.getWindow().getDecorView(), "Issue 2");
        ViewGroup cover = issue == null ? null : (ViewGroup) issue.getParent();
        // The loop condition also covers a missing cover, which then gives null.
        for (int i = 0; cover != null && i < cover.getChildCount(); i++)
        {
            if (cover.getChildAt(i) instanceof Button)
            {
                return (Button) cover.getChildAt(i);
            }
        }
        return null;
    }

    private String action()
    {
        Button button = coverButton();
        // A hidden button counts as no action, so a waitFor on the text keeps polling.
        return button == null || button.getVisibility() != View.VISIBLE ? null : button.getText().toString();
    }

    private static View find(View view, String text)
    {
        // contentEquals compares with the view's CharSequence, which need not be a String; only
        // visible views match, so a hidden view with the same text is passed over.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())
                && view.getVisibility() == View.VISIBLE)
        {
            return view;
        }
        // Depth-first in child order; the first match is returned and a leaf that does not match
        // gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
