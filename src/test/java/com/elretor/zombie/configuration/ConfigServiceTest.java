/*
 * Checks that the settings keep their local endpoint values and report no retrieved endpoints
 * while the configuration fetch cannot succeed, first with no server and then with a server
 * answering garbage. It then checks that once the server runs, the endpoints count as retrieved
 * and further endpoint settings are filled in. The ConfigService is read out of the
 * SettingsService's private _configService field by reflection, so the test sees the same instance
 * the settings use.
 */
package com.elretor.zombie.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.distribution.DistributionServiceTest;
import com.elretor.zombie.stubserver.LocalServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The configuration fetch against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConfigServiceTest
{
    private static final String ORIGIN = "Endpoints/FulfillmentOrigin";

    @After
    public void tearDown()
    {
        // Both servers are stopped after each test, even when an assertion fails between
        // serveGarbage and stopGarbage, so neither keeps answering into the next test.
        DistributionServiceTest.stopGarbage();
        LocalServer.stop();
    }

    /** Until a fetch succeeds the local endpoints stay and each endpoint read tries again; a bad status counts as failed. */
    @Test
    public void configurationFetchKeepsLocalEndpointsUntilItSucceeds() throws Exception
    {
        // the program starts while nothing answers
        TestSupport.startServer();
        LocalServer.stop();
        Robolectric.buildActivity(LibraryActivity.class).setup();
        SettingsService settings = TestSupport.get(SettingsService.class);
        Field field = SettingsService.class.getDeclaredField("_configService");
        field.setAccessible(true);
        ConfigService config = (ConfigService) field.get(settings);
        assertEquals("http://127.0.0.1:18080/fulfillment", settings.getString(ORIGIN));
        assertFalse(config.hasRetrievedEndpoints());

        DistributionServiceTest.serveGarbage();
        assertEquals("http://127.0.0.1:18080/fulfillment", settings.getString(ORIGIN));
        assertFalse(config.hasRetrievedEndpoints());
        DistributionServiceTest.stopGarbage();

        LocalServer.start();
        // With the server back, this read and the setting reads after it give the fetch another
        // try; the read itself returns an empty endpoint list for the "none" config URL.
        assertTrue(config.getViewerRoleEndpoints("http://127.0.0.1:18080/config/none", "local", null, null).endpoints.isEmpty());
        assertEquals("http://127.0.0.1:18080/fulfillment", settings.getString(ORIGIN));
        assertTrue(config.hasRetrievedEndpoints());
        // These settings only hold their values after a successful fetch, which is why they are
        // checked last.
        assertEquals("http://127.0.0.1:18080/entitlement/direct", settings.getString("Endpoints/DirectEntitlement"));
        assertEquals(Integer.valueOf(1), settings.getInteger("Endpoints/DirectEntitlementVersion"));
    }
}
