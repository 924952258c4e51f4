/*
 * Builds a library against the local server, gives a folio its manifest, then adds and renews a
 * subscription, persisting after each step. It then restarts the test environment and checks that
 * a new LibraryModel rebuilds the same folios, articles and subscription from storage. The restart
 * must yield new instances, so each check compares the reloaded copy with what was kept from
 * before by keys and values, not by identity.
 */
package com.elretor.zombie.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elretor.zombie.TestSupport;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.FolioFactory;
import com.elretor.zombie.model.Subscription;
import com.elretor.zombie.purchasing.Receipt;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's folios, sections, articles and subscriptions are stored and come back in the next run. */
@RunWith(RobolectricTestRunner.class)
public class LibraryStorageTest
{
    @Test
    public void libraryComesBackAfterRestart() throws Exception
    {
        TestSupport.startServer();
        final LibraryModel library = TestSupport.get(LibraryModel.class);
        // update() returns the refresh it started; the wait then lasts until the library has no
        // state-changing operation left.
        assertNotNull(library.update());
        TestSupport.waitFor(() -> library.getCurrentStateChangingOperation() == null);
        Folio folio = library.getFolios().get("sample-free");
        // the manifest a download applies gives the folio its sections and articles
        assertTrue(folio.updateWith(library._modificationKey,
                TestSupport.get(DistributionService.class).retrieveManifest(folio)));
        Date start = new Date(1000000000L);
        // The period ends at 2000000000 ms; the renewal below keeps the start and moves the end to
        // 3000000000 ms.
        Subscription subscription = TestSupport.get(FolioFactory.class).createSubscription(receipt(start, new Date(2000000000L)));
        library.addSubscriptions(library._modificationKey, Arrays.asList(subscription));
        library.persist();
        // a renewal seen by a later library update
        assertTrue(subscription.updateWith(library._modificationKey, receipt(start, new Date(3000000000L))));
        // Without this second persist the reloaded subscription would still end at 2000000000 ms
        // and the last check would fail.
        library.persist();

        TestSupport.restart();
        LibraryModel next = TestSupport.get(LibraryModel.class);
        assertNotSame(library, next);
        assertEquals(new HashSet<String>(Arrays.asList("sample-free", "sample-paid")), next.getFolios().keySet());
        Folio stored = next.getFolios().get("sample-free");
        assertNotSame(folio, stored);
        assertEquals("Issue 1", stored.getFolioNumber());
        assertEquals(folio.getSections().keySet(), stored.getSections().keySet());
        // Compared as a list, so the articles must come back in the manifest's order too.
        assertEquals(Arrays.asList("cover", "pages", "web", "pdf", "overlays"), ids(stored.getArticles()));
        assertEquals("Three Pages", stored.getArticles().get(1).getTitle());
        // The reloaded article must point back to the reloaded folio, not to the one from before
        // the restart.
        assertSame(stored, stored.getArticles().get(1).getFolio());
        assertTrue(stored.canDownload());
        // The key is the product id and the start date; the renewal kept the start, so the same
        // key finds the subscription with its later end.
        Subscription back = next.getSubscriptions().get(new Subscription.SubscriptionHashKey("sub.monthly", start));
        assertEquals(new Date(3000000000L), back.getEndDate());
    }

    private static Receipt receipt(Date start, Date end)
    {
        // The library's receipt for product "sub.monthly" with its subscription period, wrapped in
        // the app's Receipt for user "user".
        return new Receipt(new com.amazon.inapp.purchasing.Receipt("sub.monthly", Item.ItemType.SUBSCRIPTION, "token",
                new SubscriptionPeriod(start, end)), "user");
    }

    private static List<String> ids(List<Article> articles)
    {
        List<String> ids = new ArrayList<String>();
        for (Article article : articles)
        {
            ids.add(article.getId());
        }
        return ids;
    }
}
