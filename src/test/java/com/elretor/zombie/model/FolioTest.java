/*
 * Tests how Folio and Article apply descriptors. It checks which properties a partial update
 * reports through the changed signal, that updates require the folio's own modification key, and
 * how a newer manifest marks articles it no longer lists. descriptor() builds a folio descriptor
 * whose article indexes come from the digits after each id's first character. record() attaches a
 * handler that collects the names of changed properties. The second test also persists and then
 * unpersists the folio, to check that the database rows follow.
 */
package com.elretor.zombie.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elretor.zombie.TestSupport;
import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.ModificationKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioTest
{
    @Test
    public void updateWithCopiesWhatTheDescriptorSetsAndReportsIt() throws Exception
    {
        FolioDescriptor listed = descriptor("paid", 1, "a0", "a1");
        listed.productId = "com.example.paid";
        Folio folio = TestSupport.get(FolioFactory.class).createFolio(listed);
        // A paid folio with a product id starts out purchasable and not downloadable.
        assertTrue(folio.canPurchase() && !folio.canDownload());
        List<String> names = record(folio);

        FolioDescriptor entitlement = new FolioDescriptor();
        entitlement.id = "paid";
        entitlement.entitlementType = "receipt";
        // The descriptor sets only entitlementType, yet three changes are reported in this order:
        // entitlementType, canDownload, canPurchase. The product id stays unchanged because the
        // descriptor leaves it null.
        assertTrue(folio.updateWith(folio.modificationKey, entitlement));
        assertEquals(Arrays.asList("entitlementType", "canDownload", "canPurchase"), names);
        assertEquals("com.example.paid", folio.getProductId());
        // Applying the same descriptor again changes nothing, so updateWith returns false and
        // reports no change.
        assertFalse("unset fields change nothing", folio.updateWith(folio.modificationKey, entitlement));
        try
        {
            // A new key that is not the folio's own is rejected with IllegalArgumentException;
            // fail() catches the case where no exception is thrown.
            folio.updateWith(new ModificationKey(), entitlement);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }

        // an article's parsed manifest marks it loaded, under its folio's key
        Article article = folio.getArticles().get(0);
        List<String> articleNames = record(article);
        ArticleDescriptor parsed = new ArticleDescriptor();
        parsed.portraitPages = 3;
        // Articles are updated with their folio's key; setting portraitPages also flips
        // isArticleManifestLoaded.
        assertTrue(article.updateWith(folio.modificationKey, parsed));
        assertEquals(Arrays.asList("portraitPages", "isArticleManifestLoaded"), articleNames);
    }

    @Test
    public void manifestUpdateMarksDroppedPartsAndRightBindingReversesOrder() throws Exception
    {
        FolioDescriptor d = descriptor("f", 1, "a0", "a1", "a2");
        // Right binding reverses the order: a0, a1, a2 are listed as a2, a1, a0, so position 2
        // holds a0.
        d.isRightBinding = true;
        Folio folio = TestSupport.get(FolioFactory.class).createFolio(d);
        assertEquals("a2", folio.getArticles().get(0).getId());
        Article dropped = folio.getArticles().get(2);

        FolioDescriptor update = descriptor("f", 2, "a1", "a2");
        // Version 2 lists only a1 and a2. The folio keeps a0 but sets its server version to -1,
        // and the first listed article carries the new version 2.
        assertTrue(folio.updateWith(folio.modificationKey, update));
        assertEquals(-1, dropped.getCurrentServerVersion());
        assertEquals(2, folio.getArticles().get(0).getCurrentServerVersion());

        folio.persist();
        // Three article rows are saved, the dropped one included.
        assertEquals(3, Article.getDao().countOf());
        folio.unpersist();
        // Unpersisting removes the article, section and folio rows alike, so their counts sum to
        // 0.
        assertEquals(0, Article.getDao().countOf() + Section.getDao().countOf() + Folio.getDao().countOf());
    }

    private static FolioDescriptor descriptor(String id, int version, String... articles)
    {
        FolioDescriptor d = new FolioDescriptor();
        d.id = id;
        d.serverVersion = version;
        for (int i = 0; i < articles.length; i++)
        {
            ArticleDescriptor a = new ArticleDescriptor();
            a.id = articles[i];
            // For example, "a2" gives index 2; ids must be one character followed by digits, or
            // parseInt throws NumberFormatException.
            a.index = Integer.parseInt(articles[i].substring(1));
            a.serverVersion = d.serverVersion;
            d.articleDescriptors.add(a);
        }
        return d;
    }

    /** Signals hold their handlers weakly: the test keeps them. */
    private final List<Signal.Handler<?>> _handlers = new ArrayList<Signal.Handler<?>>();

    private <T> List<String> record(ContentImpl<T> content)
    {
        final List<String> names = new ArrayList<String>();
        // The handler appends each change's property name in the order the changes arrive, and the
        // returned list fills in as signals fire.
        Signal.Handler<List<PropertyChange<T>>> handler = changes -> {
            for (PropertyChange<T> change : changes)
            {
                names.add(change.getPropertyName());
            }
        };
        _handlers.add(handler);
        content.getChangedSignal().add(handler);
        return names;
    }
}
