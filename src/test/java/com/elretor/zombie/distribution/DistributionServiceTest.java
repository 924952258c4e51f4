/*
 * Tests the distribution service and the library operations built on it, against the local server
 * started in setUp, with the Robolectric main looper paused. Some cases replace that server:
 * serveGarbage puts a server on the same port that answers 200 with non-XML text, and stopping
 * both servers leaves nothing listening. The static helpers (start, run, errorOf, startLibrary,
 * serveGarbage, stopGarbage) are shared with other test classes, so the replacement server is kept
 * in a static field and tearDown stops it before the local server.
 */
package com.elretor.zombie.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.ImageView;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.R;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.FolioDownload;
import com.elretor.zombie.library.operation.GetFolioInfo;
import com.elretor.zombie.library.operation.LibraryUpdate;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.library.operation.OperationState;
import com.elretor.zombie.library.operation.exceptions.ManifestRetrievalFailedException;
import com.elretor.zombie.library.operation.exceptions.MetadataRetrievalFailedException;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The distribution jobs through the real graph against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DistributionServiceTest
{
    public static final String USER = "reader@example.com", PASSWORD = "secret";

    /**
     * Static because the static serveGarbage and stopGarbage use it, and other test classes call
     * them. It is null while no replacement server is running.
     */
    private static HttpServer _garbage;

    private LibraryModel _model;
    private DistributionService _service;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startServer();
        _model = TestSupport.get(LibraryModel.class);
        _service = TestSupport.get(DistributionService.class);
    }

    @After
    public void tearDown()
    {
        stopGarbage();
        LocalServer.stop();
    }

    /** In place of the stand-in: a server on its port that answers every request 200 with text that is no XML. */
    public static void serveGarbage() throws Exception
    {
        // The local server is stopped first so that its port is free for this server to bind.
        LocalServer.stop();
        _garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), LocalServer.PORT), 0);
        _garbage.createContext("/", exchange -> {
            byte[] body = "garbage, not xml".getBytes(StandardCharsets.UTF_8);
            // The request body is read fully before the reply is sent, whatever the client posted.
            exchange.getRequestBody().readAllBytes();
            // The fixed length tells the client exactly how many bytes of the body follow.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _garbage.start();
    }

    public static void stopGarbage()
    {
        if (_garbage != null)
        {
            // A delay of 0 stops the server at once. Clearing the field lets stopGarbage be called
            // again, as each tearDown does, with no effect.
            _garbage.stop(0);
            _garbage = null;
        }
    }

    /** Starts a new operation on the background executor as the program does and waits until it is done. */
    public static OperationState start(Operation<?> operation) throws Exception
    {
        operation.start(TestSupport.get(BackgroundExecutor.class));
        return run(operation);
    }

    /** Waits until a started operation is done; returns its end state. */
    public static OperationState run(Operation<?> operation) throws Exception
    {
        // The operation runs on the background executor, so this polls until it reports done and
        // only then reads its state.
        TestSupport.waitFor(operation::isDone);
        return operation.getState();
    }

    public static ViewerExceptionCode errorOf(Operation<?> operation)
    {
        // Works only when the operation's throwable is a ViewerException; any other throwable
        // makes the cast throw.
        return ((ViewerException) operation.getThrowable()).getErrorCode();
    }

    /** Starts the launcher activity and waits for its library refresh to bring the stand-in's catalogue. */
    public static LibraryActivity startLibrary() throws Exception
    {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        LibraryModel model = TestSupport.get(LibraryModel.class);
        // The wait ends when both catalogue folios are in the model and no state-changing
        // operation remains, so the refresh that setup starts has finished.
        TestSupport.waitFor(() -> model.getFolios().size() == 2 && model.getCurrentStateChangingOperation() == null);
        return activity;
    }

    /** Signs in from the library screen and waits for the library refresh that follows (it entitles the owned folio). */
    private void signIn(LibraryActivity activity) throws Exception
    {
        assertEquals(OperationState.COMPLETED, run(activity.signIn(USER, PASSWORD)));
        Folio paid = _model.getFolios().get("sample-paid");
        // Sign-in completing is not enough. The refresh it triggers must set the paid folio's
        // entitlement type to "integrator" and finish before the test goes on.
        TestSupport.waitFor(() -> "integrator".equals(paid.getEntitlementType()) && _model.getCurrentStateChangingOperation() == null);
    }

    @Test
    public void libraryRefreshShowsTheCatalogueAndA304KeepsIt() throws Exception
    {
        LibraryActivity activity = startLibrary();
        assertEquals(new HashSet<>(Arrays.asList("sample-free", "sample-paid")), _model.getFolios().keySet());
        assertEquals("Issue 1", _model.getFolios().get("sample-free").getFolioNumber());
        // preview download: the first cover shows the stand-in's preview
        ImageView cover = (ImageView) activity.findViewById(R.id.cover_image);
        // The cover image is loaded asynchronously after the refresh, so this polls until a
        // drawable is set.
        TestSupport.waitFor(() -> cover.getDrawable() != null);

        String lastModified = _model.getServerLastModifiedDate();
        assertNotNull(lastModified);
        // Passing back the model's last-modified date gets 304 from the server.
        assertEquals(304, _service.getFolios(lastModified, null).responseCode);
        LibraryUpdate again = _model.update();
        // With nothing new from the server, the update still completes and the two folios stay.
        assertEquals(OperationState.COMPLETED, run(again));
        assertEquals(2, _model.getFolios().size());
    }

    @Test
    public void anExpiredTicketSignsOut() throws Exception
    {
        LibraryActivity activity = startLibrary();
        signIn(activity);
        assertTrue(_model.isSignedIn());

        // After this the server rejects the ticket that sign-in obtained.
        LocalServer.expireTickets();
        LibraryUpdate update = _model.update();
        run(update);
        assertEquals(ViewerExceptionCode.INVALID_TICKET, errorOf(update));
        // The sign-out follows the failed update asynchronously, so the test polls for it. The
        // folio list is not cleared by it.
        TestSupport.waitFor(() -> !_model.isSignedIn());
        assertEquals(2, _model.getFolios().size());
    }

    @Test
    public void aFailedRefreshKeepsTheLibrary() throws Exception
    {
        startLibrary();
        LocalServer.stop();
        LibraryUpdate update = _model.update();
        // With no server listening, the refresh fails with UNKNOWN_ERROR.
        assertEquals(OperationState.FAILED, run(update));
        assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, errorOf(update));

        serveGarbage();
        update = _model.update();
        assertEquals(OperationState.FAILED, run(update));
        // A reply that is not XML gives the same code as no connection. The library built earlier
        // stays unchanged in both cases.
        assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, errorOf(update));
        assertEquals(2, _model.getFolios().size());
    }

    @Test
    public void getFolioInfo() throws Exception
    {
        OperationFactory factory = TestSupport.get(OperationFactory.class);
        // The product id "com.elretor.zombie.sample.paid1" resolves to the folio with id
        // "sample-paid".
        GetFolioInfo info = factory.createGetFolioInfo(null, "com.elretor.zombie.sample.paid1", _model);
        assertEquals(OperationState.COMPLETED, start(info));
        assertEquals("sample-paid", info.getFolio().getId());
        assertEquals("Issue 2", info.getFolio().getFolioNumber());
        assertTrue(info.getFolio().canPurchase());

        info = factory.createGetFolioInfo(null, "no.such.product", _model);
        assertEquals(OperationState.FAILED, start(info));
        // An unknown product id fails with an IllegalArgumentException rather than a
        // ViewerException, so errorOf is not used on it.
        assertTrue(info.getThrowable() instanceof IllegalArgumentException);
    }

    /** Download verification and completion: refused for a paid folio not owned, done after sign-in. */
    @Test
    public void downloadVerificationAndCompletion() throws Exception
    {
        LibraryActivity activity = startLibrary();
        Folio paid = _model.getFolios().get("sample-paid");
        OperationFactory factory = TestSupport.get(OperationFactory.class);
        FolioDownload download = factory.createFolioDownload(paid);
        assertEquals(OperationState.FAILED, start(download));
        assertEquals(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, errorOf(download));
        // Before sign-in the server refuses the paid folio's entitlement, and the service reports
        // that as null.
        assertNull(_service.verifyEntitlement(paid));

        // signed in, the failed download is tapped again (resumed)
        signIn(activity);
        // The same failed download object is resumed after sign-in; no new download is created.
        assertTrue(download.resume());
        assertEquals(OperationState.COMPLETED, run(download));
        assertTrue(paid.isViewable());
    }

    @Test
    public void downloadCallsReportBadStatusNoConnectionAndUnparseableReplies() throws Exception
    {
        startLibrary();
        Folio free = _model.getFolios().get("sample-free");
        EntitlementVerificationResponse entitlement = _service.verifyEntitlement(free);
        // A nonce obtained for the free folio is accepted when reporting that folio's download
        // complete.
        assertTrue(_service.sendDownloadComplete(free, entitlement.downloadCompleteNonce));
        // The same nonce is rejected for a different folio.
        assertFalse(_service.sendDownloadComplete(_model.getFolios().get("sample-paid"), entitlement.downloadCompleteNonce));
        LocalServer.stop();
        LocalServer.start(Files.createTempDirectory("nofolios").toFile());
        // A server started over an empty directory has no folios, so the manifest request gets a
        // bad status and BAD_RESPONSE.
        assertEquals(ViewerExceptionCode.BAD_RESPONSE, manifestError(free));
        assertNull(_service.verifyEntitlement(free));

        serveGarbage();
        assertEquals(ViewerExceptionCode.PARSE_ERROR, manifestError(free));
        assertNull(_service.verifyEntitlement(free));
        // Entitlement and preview calls report failure as null rather than by throwing.
        assertNull(_service.getLibraryPreview(free, Orientation.PORTRAIT));

        stopGarbage();
        // With both servers down nothing listens on the port, so the download check is false and
        // the manifest and metadata calls report NETWORK_UNAVAILABLE.
        assertFalse(_service.verifyDownloadAllowed());
        assertEquals(ViewerExceptionCode.NETWORK_UNAVAILABLE, manifestError(free));
        try
        {
            _service.retrieveMetadata(free);
            fail();
        }
        catch (MetadataRetrievalFailedException e)
        {
            assertEquals(ViewerExceptionCode.NETWORK_UNAVAILABLE, e.getErrorCode());
        }
    }

    private ViewerExceptionCode manifestError(Folio folio) throws Exception
    {
        try
        {
            _service.retrieveManifest(folio);
            // fail() throws an AssertionError, so the return after it only satisfies the compiler.
            fail();
            return null;
        }
        catch (ManifestRetrievalFailedException e)
        {
            return e.getErrorCode();
        }
    }
}
