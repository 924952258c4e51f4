/*
 * Tests sign-in, sign-out and entitlement calls against the local server, reusing
 * DistributionServiceTest's helpers for the library screen, for waiting on operations and for the
 * server that answers with non-XML. Some cases go through the library model's operations and check
 * what the folio shows. Others call the entitlement service directly and check the error code on
 * each failure: wrong credentials, a rejected ticket, no connection and an unreadable reply.
 */
package com.elretor.zombie.entitlement;

import static com.elretor.zombie.distribution.DistributionServiceTest.PASSWORD;
import static com.elretor.zombie.distribution.DistributionServiceTest.USER;
import static com.elretor.zombie.distribution.DistributionServiceTest.errorOf;
import static com.elretor.zombie.distribution.DistributionServiceTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.distribution.DistributionServiceTest;
import com.elretor.zombie.entitlement.exceptions.EntitlementException;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.OperationState;
import com.elretor.zombie.library.operation.SignIn;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.stubserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Sign-in, sign-out and entitlements through the real graph against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EntitlementServiceTest
{
    private LibraryModel _model;
    private EntitlementService _service;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startServer();
        _model = TestSupport.get(LibraryModel.class);
        _service = TestSupport.get(EntitlementService.class);
    }

    @After
    public void tearDown()
    {
        // A test may leave the non-XML server running, so it is stopped before the local server.
        DistributionServiceTest.stopGarbage();
        LocalServer.stop();
    }

    /** Sign in with wrong then right credentials; the owned paid folio is unlocked, and locked again on sign-out. */
    @Test
    public void signInUnlocksTheOwnedFolioAndSignOutLocksIt() throws Exception
    {
        LibraryActivity activity = DistributionServiceTest.startLibrary();
        Folio paid = _model.getFolios().get("sample-paid");
        assertTrue(paid.canPurchase());

        // Sign-in is started from the activity, as the library screen does.
        SignIn wrong = activity.signIn(USER, "wrong");
        assertEquals(OperationState.FAILED, run(wrong));
        assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, errorOf(wrong));
        assertFalse(_model.isSignedIn());

        assertEquals(OperationState.COMPLETED, run(activity.signIn(USER, PASSWORD)));
        assertTrue(_model.isSignedIn());
        assertEquals(USER, _service.getUserName());
        // Unlocking happens in the library refresh that follows sign-in, so the test polls until
        // the folio is downloadable and the refresh is done.
        TestSupport.waitFor(() -> paid.canDownload() && _model.getCurrentStateChangingOperation() == null);
        assertEquals("integrator", paid.getEntitlementType());

        assertEquals(OperationState.COMPLETED, run(_model.signOut()));
        assertFalse(_model.isSignedIn());
        // Sign-out clears the token and locks the paid folio again.
        assertNull(_service.getToken());
        assertFalse(paid.canDownload());
    }

    @Test
    public void signInReportsNoConnectionAndUnparseableReplies() throws Exception
    {
        LocalServer.stop();
        SignIn signIn = _model.signIn(USER, PASSWORD);
        assertEquals(OperationState.FAILED, run(signIn));
        // With no server, sign-in reports NETWORK_UNAVAILABLE. The library refresh in
        // DistributionServiceTest reports UNKNOWN_ERROR for the same cause.
        assertEquals(ViewerExceptionCode.NETWORK_UNAVAILABLE, errorOf(signIn));

        DistributionServiceTest.serveGarbage();
        signIn = _model.signIn(USER, PASSWORD);
        assertEquals(OperationState.FAILED, run(signIn));
        assertEquals(ViewerExceptionCode.PARSE_ERROR, errorOf(signIn));
        assertFalse(_model.isSignedIn());
    }

    /** A ticket the server rejects is dropped with the user's session; the next call registers the device anew. */
    @Test
    public void entitlementsWithARejectedTicketSignOut() throws Exception
    {
        // Signs in on the service itself, with null as the third argument and no library model
        // involved; the account owns one entitlement.
        assertTrue(_service.authenticate(USER, PASSWORD, null));
        assertEquals(1, _service.getEntitlements().size());

        LocalServer.expireTickets();
        try
        {
            _service.getEntitlements();
            fail();
        }
        catch (EntitlementException e)
        {
            assertEquals(ViewerExceptionCode.INVALID_TICKET, e.getErrorCode());
        }
        // The rejected ticket clears both the authentication and the ticket.
        assertFalse(_service.isAuthenticated());
        assertNull(_service.getTicket());
        // After that the call succeeds again and returns an empty list rather than throwing.
        assertEquals(0, _service.getEntitlements().size());

        DistributionServiceTest.serveGarbage();
        assertEquals(ViewerExceptionCode.PARSE_ERROR, entitlementsError());
        DistributionServiceTest.stopGarbage();
        // The non-XML server has been stopped and the local server stopped earlier, so nothing
        // listens.
        assertEquals(ViewerExceptionCode.NETWORK_UNAVAILABLE, entitlementsError());
    }

    private ViewerExceptionCode entitlementsError()
    {
        try
        {
            _service.getEntitlements();
            fail();
            // fail() throws an AssertionError, so this return only satisfies the compiler.
            return null;
        }
        catch (EntitlementException e)
        {
            return e.getErrorCode();
        }
    }
}
