/*
 * Checks that the library's subscribe operation records a subscription only when it receives a
 * purchase response whose receipt the entitlement server accepts. The first test starts the
 * library activity, taps the subscribe menu item and waits for the purchasing log line that
 * reports a cancelled or failed dialog. The second test calls LibraryModel.subscribe directly,
 * using responses from the purchasing service and one built by hand. Every test starts with a
 * reset purchasing manager and a running local server, and both are undone afterwards, so no
 * receipt or bound port carries over to the next test.
 */
package com.elretor.zombie.library.operation;

import static com.elretor.zombie.TestSupport.get;
import static com.elretor.zombie.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.R;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.purchasing.PurchasingService;
import com.elretor.zombie.purchasing.PurchasingServiceFactory;
import com.elretor.zombie.purchasing.Receipt;
import com.elretor.zombie.stubserver.LocalServer;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

/** Subscribing from the library menu, with the store stand-in answering unpaid unless the test says so. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SubscribeTest
{
    /**
     * The same SKU is used for the receipt seeded into the purchasing manager and for the purchase
     * completed by hand, so the loop's second pass reaches the "already owned" case.
     */
    private static final String SKU = "com.elretor.zombie.subscription.monthly";

    @Before
    public void setUp() throws Exception
    {
        // Receipts are cleared before the server starts, so a receipt left by an earlier test in
        // the same JVM cannot make a purchase go through.
        PurchasingManager.reset();
        TestSupport.startServer();
    }

    @After
    public void tearDown()
    {
        LocalServer.stop();
        PurchasingManager.reset();
    }

    @Test
    public void subscribeFromTheMenuMakesNoSubscriptionWhenUnpaid() throws Exception
    {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final LibraryModel library = get(LibraryModel.class);
        // The menu is checked only after the initial load has settled, with the two folios listed
        // and no state-changing operation running.
        waitFor(() -> library.getFolios().size() == 2 && library.getCurrentStateChangingOperation() == null);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.library_action_subscribe).isVisible());
        shadowOf(activity).clickMenuItem(R.id.library_action_subscribe);
        // the store's answer: the purchase did not go through
        waitFor(() -> ShadowLog.getLogsForTag("PURCHASING").stream()
                .anyMatch(log -> log.msg.equals("Subscription dialog cancelled or failed.")));
        // Once the failure is logged, the operation must have ended without changing anything: no
        // current operation, no subscription and no subscribed state.
        assertNull(library.getCurrentStateChangingOperation());
        assertTrue(library.getSubscriptions().isEmpty());
        assertFalse(library.isCurrentlySubscribed());
    }

    @Test
    public void subscriptionIsMadeOnlyFromAnAcceptedReceipt() throws Exception
    {
        final LibraryModel library = get(LibraryModel.class);
        // The result of this service's purchase(...) is passed straight into subscribe, so the
        // loop covers the path from store response to library.
        PurchasingService store = get(PurchasingServiceFactory.class).getPurchasingService();
        // a product the store does not sell, then one the user already has: no new subscription either way
        PurchasingManager.addReceipt(new com.amazon.inapp.purchasing.Receipt(SKU, Item.ItemType.SUBSCRIPTION, "token-1",
                new SubscriptionPeriod(new Date(), null)));
        for (String sku : new String[] { "com.elretor.zombie.subscription.unknown", SKU })
        {
            // Both the unknown SKU and the owned SKU must end COMPLETED, not failed, and both must
            // leave the subscription list empty.
            Subscribe subscribe = run(library.subscribe(sku, store.purchase(null, sku, "")));
            assertEquals(OperationState.COMPLETED, subscribe.getState());
            assertTrue(library.getSubscriptions().isEmpty());
        }
        // a purchase the test completes: the entitlement server takes its receipt, the library is subscribed
        Receipt receipt = new Receipt(new com.amazon.inapp.purchasing.Receipt(SKU, Item.ItemType.SUBSCRIPTION, "token-2",
                new SubscriptionPeriod(new Date(), null)), "store-user");
        // The response is built with Response.OK and a receipt for "store-user", so no dialog is
        // involved; COMPLETED here follows the entitlement server's acceptance of that receipt.
        assertEquals(OperationState.COMPLETED, run(library.subscribe(SKU,
                new PurchasingService.PurchaseResponse(PurchasingService.Response.OK, receipt))).getState());
        assertTrue(library.isCurrentlySubscribed());
        // After the accepted purchase, the first entitlement the service holds has the type
        // "subscription".
        assertEquals("subscription", get(EntitlementService.class).getEntitlements().get(0).type);
    }

    /**
     * Blocks in waitFor until isDone is true, then returns the same operation so that getState()
     * can be chained on the result.
     */
    private static Subscribe run(Subscribe subscribe) throws Exception
    {
        waitFor(subscribe::isDone);
        return subscribe;
    }
}
