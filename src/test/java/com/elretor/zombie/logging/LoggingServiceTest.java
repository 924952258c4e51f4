/*
 * Signs in, makes the local server expire its tickets and queues a new authentication. It then
 * polls the server's logged events until one with code ViewerEntitlementRejection appears, and
 * checks that event's upload path, account, session and reason. rejection() scans the events in
 * order and returns the first match or null, so it also serves as the wait condition.
 */
package com.elretor.zombie.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elretor.zombie.TestSupport;
import com.elretor.zombie.distribution.DistributionServiceTest;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.utils.DeviceUtils;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Client-event upload against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoggingServiceTest
{
    @After
    public void tearDown()
    {
        LocalServer.stop();
    }

    /** A sign-in the entitlement server rejects (the upgrade's re-sign-in with an expired token) is reported as a client event. */
    @Test
    public void aRejectedSignInIsUploadedAsAClientEvent() throws Exception
    {
        TestSupport.startServer();
        // The library is started with the helper from the distribution test before anyone signs
        // in.
        DistributionServiceTest.startLibrary();
        EntitlementService entitlement = TestSupport.get(EntitlementService.class);
        // The first sign-in must succeed, so the later rejection can come only from the expired
        // tickets.
        assertTrue(entitlement.authenticate("reader@example.com", "secret", null));
        LocalServer.expireTickets();
        entitlement.queueAuthenticate();
        TestSupport.waitFor(() -> rejection() != null);

        Map<String, String> event = rejection();
        assertEquals("/logging/loggingservice/logClientEvent", event.get("path"));
        assertEquals("local", event.get("accountId"));
        assertEquals(TestSupport.get(DeviceUtils.class).getDeviceId(), event.get("sessionId"));
        // The whole data payload is passed as the assertion message, so a failure shows what was
        // actually uploaded.
        assertTrue(event.get("data"), event.get("data").contains("underlayingReason=UserNotSignedIn"));
    }

    private static Map<String, String> rejection()
    {
        for (Map<String, String> event : LocalServer.loggedEvents())
        {
            if ("ViewerEntitlementRejection".equals(event.get("code")))
            {
                return event;
            }
        }
        return null;
    }
}
