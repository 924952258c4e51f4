/*
 * Each test gives PurchasingManager a fixed user id and an empty set of receipts, starts the local
 * server, and runs operations on the BackgroundExecutor until they are done. It then checks the
 * paid folio's entitlement and the library's subscriptions after a single RegisterReceipt, after
 * LibraryUpdate refreshes, and after a GetFolioInfo lookup by product id. The reset in both setUp
 * and tearDown keeps one test's receipts out of the next.
 */
package com.elretor.zombie.library.operation;

import static com.elretor.zombie.TestSupport.get;
import static com.elretor.zombie.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.purchasing.Receipt;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Store receipts registered with the entitlement server: one at a time, on a library refresh, on a folio lookup. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReceiptRegistrationTest
{
    /**
     * Product id of the paid sample folio; a lookup by this id finds the library's "sample-paid".
     */
    private static final String PAID = "com.elretor.zombie.sample.paid1";
    private static final String SUBSCRIPTION = "com.elretor.zombie.subscription.monthly";

    @Before
    public void setUp() throws Exception
    {
        PurchasingManager.reset();
        PurchasingManager.setUserId("store-user");
        TestSupport.startServer();
    }

    @After
    public void tearDown()
    {
        LocalServer.stop();
        PurchasingManager.reset();
    }

    @Test
    public void registerReceiptUnlocksTheFolioOnlyWhenTheServerAcceptsIt() throws Exception
    {
        Folio folio = refresh().getFolios().get("sample-paid");
        OperationFactory operations = get(OperationFactory.class);
        // A product id the server does not sell is refused with INVALID_PURCHASE and leaves the
        // folio purchasable.
        RegisterReceipt rejected = run(operations.createRegisterReceipt(folio, receipt("com.elretor.zombie.not.sold")));
        assertEquals(OperationState.FAILED, rejected.getState());
        assertEquals(ViewerExceptionCode.INVALID_PURCHASE, ((ViewerException) rejected.getThrowable()).getErrorCode());
        assertTrue(folio.canPurchase());

        // The same folio with its real product id registers, which sets the entitlement to
        // "receipt" and allows a download.
        assertEquals(OperationState.COMPLETED, run(operations.createRegisterReceipt(folio, receipt(PAID))).getState());
        assertEquals("receipt", folio.getEntitlementType());
        assertTrue(folio.canDownload());
    }

    @Test
    public void libraryRefreshRestoresReceiptsAndSubscriptionsFromTheStore() throws Exception
    {
        PurchasingManager.addReceipt(new com.amazon.inapp.purchasing.Receipt(PAID, Item.ItemType.ENTITLED, "token-1", null));
        // A subscription starting now with no end date, so the library counts as subscribed after
        // the refresh.
        PurchasingManager.addReceipt(new com.amazon.inapp.purchasing.Receipt(SUBSCRIPTION, Item.ItemType.SUBSCRIPTION, "token-2",
                new SubscriptionPeriod(new Date(), null)));
        // The refresh alone, with no purchase made in the app, registers both store receipts.
        LibraryModel library = refresh();
        assertEquals("receipt", library.getFolios().get("sample-paid").getEntitlementType());
        assertTrue(library.isCurrentlySubscribed());

        // the store no longer has the subscription: the next refresh drops it, the registered purchase stays
        PurchasingManager.reset();
        // With the store emptied, this refresh drops the subscription but not the folio's
        // entitlement.
        refresh();
        assertFalse(library.isCurrentlySubscribed());
        assertTrue(library.getSubscriptions().isEmpty());
        assertEquals("receipt", library.getFolios().get("sample-paid").getEntitlementType());
    }

    @Test
    public void folioInfoRegistersTheStoreReceiptAndTakesTheStorePrice() throws Exception
    {
        PurchasingManager.addReceipt(new com.amazon.inapp.purchasing.Receipt(PAID, Item.ItemType.ENTITLED, "token-1", null));
        LibraryModel library = get(LibraryModel.class);
        // Looked up by product id only, with null as the first argument; the store receipt for
        // that product is registered during the lookup.
        GetFolioInfo info = run(get(OperationFactory.class).createGetFolioInfo(null, PAID, library));
        assertEquals(OperationState.COMPLETED, info.getState());
        assertEquals("receipt", info.getFolio().getEntitlementType());
        assertEquals("$1.99", info.getFolio().getPrice());
        // The lookup also adds the folio to the library under its folio id.
        assertTrue(library.getFolios().containsKey("sample-paid"));
    }

    private static LibraryModel refresh() throws Exception
    {
        LibraryModel library = get(LibraryModel.class);
        // The refresh is started and waited on here; a refresh that does not complete fails the
        // calling test at this point.
        LibraryUpdate update = library.update();
        waitFor(update::isDone);
        assertEquals(OperationState.COMPLETED, update.getState());
        return library;
    }

    private static <T extends Operation<?>> T run(T operation) throws Exception
    {
        operation.start(get(BackgroundExecutor.class));
        waitFor(operation::isDone);
        return operation;
    }

    private static Receipt receipt(String productId)
    {
        // A receipt for the same user id setUp gives PurchasingManager, with a fixed token and no
        // subscription period.
        return new Receipt(new com.amazon.inapp.purchasing.Receipt(productId, Item.ItemType.ENTITLED, "token", null), "store-user");
    }
}
