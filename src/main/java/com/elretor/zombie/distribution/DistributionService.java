/*
 * Builds requests to the distribution server and turns its replies into descriptors, entitlement
 * data, part streams and preview bitmaps. Most URLs join the setting Endpoints/FulfillmentOrigin
 * with a path, and part zips use Endpoints/FulfillmentEdge; folioPath puts per-folio resources
 * under /folios/<id>/. In content-viewer mode a sign-in stores a ticket in private shared
 * preferences, and setTicket fires the authentication signal only when signed-in state flips.
 * Failures come back three ways: as null or false, as a response whose descriptors stay null, or
 * as a typed exception. Every request disconnects in a finally block, except openPart, which hands
 * its open stream to the caller.
 */
package com.elretor.zombie.distribution;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.entitlement.exceptions.EntitlementException;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.library.operation.exceptions.ManifestRetrievalFailedException;
import com.elretor.zombie.library.operation.exceptions.MetadataRetrievalFailedException;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.FolioPart;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.HttpUtils;
import com.elretor.zombie.utils.SharedPreferencesFactory;
import com.elretor.zombie.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the distribution server (settings Endpoints/FulfillmentOrigin and Endpoints/FulfillmentEdge): the folio
 * list, manifests, metadata, part files, previews and download verification. In content-viewer mode (no AccountId) it
 * is also the AuthenticationProvider: a sign-in gives the ticket the folio list is fetched with. The constructor does
 * no I/O; every network call runs on the caller's (background) thread.
 */
@Singleton
public class DistributionService implements AuthenticationProvider
{
    /**
     * The reply to a folio list request. responseCode is the HTTP status, descriptors the parsed list (null unless a
     * 2xx reply parsed), lastModified the Last-Modified header to send back as If-Modified-Since.
     */
    public static class GetFoliosResponse
    {
        public int responseCode = 0;
        public List<FolioDescriptor> descriptors = null;
        public String lastModified = null;
        /**
         * requestFolios sets this to true exactly when the status is 401, so callers can tell an
         * expired ticket from other refusals.
         */
        public boolean ticketIsExpired = false;

        @Override
        public String toString()
        {
            // Logs only the descriptor count, so the string stays short however long the folio
            // list is.
            return MoreObjects.toStringHelper(this).add("responseCode", responseCode)
                    .add("descriptors", descriptors == null ? null : descriptors.size())
                    .add("lastModified", lastModified).add("ticketIsExpired", ticketIsExpired).toString();
        }
    }

    /**
     * The name of the private preferences file, and the key the sign-in ticket is kept under; a
     * missing value means signed out.
     */
    private static final String PREFS = "DistributionPrefs";
    private static final String TICKET = "ticket";

    /**
     * Dispatches true on sign-in and false on sign-out, and only when the signed-in state actually
     * changes.
     */
    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
    private final HttpUtils _httpUtils;
    private final SettingsService _settingsService;
    private final DeviceUtils _deviceUtils;
    private final EntitlementService _entitlementService;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    /**
     * Wrapped in Lazy, so the bitmap factory is only obtained when the first preview is decoded.
     */
    private final Lazy<BitmapFactory> _bitmapFactory;
    private final DistributionXmlParser _parser;

    @Inject
    public DistributionService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService,
                               DeviceUtils deviceUtils, EntitlementService entitlementService,
                               SharedPreferencesFactory sharedPreferencesFactory, Lazy<BitmapFactory> bitmapFactory,
                               DistributionXmlParser parser)
    {
        _authenticationChangedSignal = signalFactory.createSignal();
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _entitlementService = entitlementService;
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _bitmapFactory = bitmapFactory;
        _parser = parser;
    }

    // ---- authentication (content-viewer mode) ----

    @Override
    public boolean authenticate(String user, String password, String token) throws Exception
    {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // nullToEmpty sends a null user or password as an empty field, so the server decides the
        // result rather than this method failing.
        form.add(new BasicNameValuePair("emailAddress", Strings.nullToEmpty(user)));
        form.add(new BasicNameValuePair("password", Strings.nullToEmpty(password)));
        form.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
        HttpURLConnection connection = _httpUtils.createConnection(origin("/signin"), null, form, "POST");
        if (connection == null)
        {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No connection for sign-in", true);
        }
        String ticket;
        try
        {
            int code = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(code))
            {
                // A refused sign-in becomes INVALID_CREDENTIALS. The last argument is true for a
                // 5xx status, a network failure and an unreadable reply, and false for a 4xx
                // status or a missing ticket.
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign-in refused: " + code, code >= 500);
            }
            ticket = _parser.parseTicket(connection.getInputStream());
        }
        catch (IOException e)
        {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Sign-in failed", e, true);
        }
        catch (DistributionParserException e)
        {
            throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Sign-in reply unreadable", e, true);
        }
        finally
        {
            // Runs on every path, including the thrown exceptions, so the ticket check below
            // happens after the connection is closed.
            connection.disconnect();
        }
        // Rejects an empty ticket as well as a null one, so a sign-in only ever stores a non-empty
        // ticket.
        if (Strings.isNullOrEmpty(ticket))
        {
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign-in gave no ticket", false);
        }
        setTicket(ticket);
        return true;
    }

    @Override
    public boolean isAuthenticated()
    {
        // Signed in means a ticket is stored; expiry is not checked here and only shows up later
        // as ticketIsExpired on a folio list reply.
        return getTicket() != null;
    }

    @Override
    public void logout()
    {
        setTicket(null);
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal()
    {
        return _authenticationChangedSignal;
    }

    private String getTicket()
    {
        return prefs().getString(TICKET, null);
    }

    private void setTicket(String ticket)
    {
        // Read before the write so the signal fires only on a change: signing in twice dispatches
        // once, and logging out while signed out dispatches nothing.
        boolean wasAuthenticated = isAuthenticated();
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // getTicket sees the new value straight away.
        prefs().edit().putString(TICKET, ticket).apply();
        if (wasAuthenticated != (ticket != null))
        {
            _authenticationChangedSignal.dispatch(ticket != null);
        }
    }

    private SharedPreferences prefs()
    {
        return _sharedPreferencesFactory.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The ticket of the signed-in user, from this service in content-viewer mode, else from the entitlement service. */
    private String currentTicket()
    {
        // In content-viewer mode the ticket comes from this service's own preferences; otherwise
        // it is used only while the entitlement service reports a signed-in user.
        if (_settingsService.isAdobeContentViewer())
        {
            return getTicket();
        }
        return _entitlementService.isAuthenticated() ? _entitlementService.getTicket() : null;
    }

    // ---- folio list ----

    public GetFoliosResponse getFolios(String lastModified, String renditions)
    {
        // Both arguments are optional: lastModified becomes If-Modified-Since and renditions a
        // query filter; an empty value is not sent.
        return requestFolios(lastModified, renditions, null);
    }

    /** All descriptors (every rendition) with the given product id. */
    public GetFoliosResponse getFolio(String productId)
    {
        return requestFolios(null, null, productId);
    }

    private GetFoliosResponse requestFolios(String lastModified, String renditions, String productId)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // addIfSet drops null and empty values, so unset filters and a missing ticket leave no
        // parameter in the query.
        addIfSet(params, "renditions", renditions);
        addIfSet(params, "productId", productId);
        addIfSet(params, "ticket", currentTicket());
        HttpURLConnection connection = _httpUtils.createConnection(origin("/folios"), params);
        if (connection == null)
        {
            // Null means no connection could be made, which callers can tell apart from a response
            // carrying an HTTP status.
            return null;
        }
        GetFoliosResponse response = new GetFoliosResponse();
        try
        {
            // The header has to be set before getResponseCode sends the request, because
            // HttpURLConnection rejects request properties once it is connected.
            if (!Strings.isNullOrEmpty(lastModified))
            {
                connection.setRequestProperty("If-Modified-Since", lastModified);
            }
            response.responseCode = connection.getResponseCode();
            response.lastModified = connection.getHeaderField("Last-Modified");
            response.ticketIsExpired = response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
            if (HttpUtils.isHttpSuccessful(response.responseCode))
            {
                response.descriptors = _parser.parseFolios(connection.getInputStream());
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Folio list request failed");
            // A network failure also returns null, the same result as having no connection.
            return null;
        }
        catch (DistributionParserException e)
        {
            // descriptors stay null, which the callers report as UNKNOWN_ERROR
        }
        finally
        {
            connection.disconnect();
        }
        return response;
    }

    // ---- download ----

    /** Whether the publisher still allows downloads. Never throws. */
    public boolean verifyDownloadAllowed()
    {
        // Catches every exception, so a failed check or a missing connection reads as downloads
        // not allowed.
        try
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
            HttpURLConnection connection = _httpUtils.createConnection(origin("/downloadAllowed"), params);
            try
            {
                return connection != null && HttpUtils.isHttpSuccessful(connection.getResponseCode());
            }
            finally
            {
                if (connection != null) connection.disconnect();
            }
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Download verification failed");
            return false;
        }
    }

    /** The folio's download data and nonce if this device/user may download it; null otherwise. Never throws. */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio)
    {
        try
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
            // Picks the ticket by mode, as currentTicket does; addIfSet leaves the parameter out
            // when there is none.
            addIfSet(params, "ticket", _settingsService.isAdobeContentViewer() ? getTicket() : _entitlementService.getTicket());
            HttpURLConnection connection = _httpUtils.createConnection(origin(folioPath(folio, "entitlement")), params);
            if (connection == null)
            {
                return null;
            }
            try
            {
                int code = connection.getResponseCode();
                if (!HttpUtils.isHttpSuccessful(code))
                {
                    // A non-2xx status is logged and returns null, the same result as a network or
                    // parse failure, so null stands for both refusal and failure.
                    DpsLog.w(DpsLogCategory.DISTRIBUTION, "Entitlement for %s refused: %d", folio.getId(), code);
                    return null;
                }
                return _parser.parseEntitlement(connection.getInputStream());
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Entitlement verification failed");
            return null;
        }
    }

    /**
     * Reuses the metadata request with the "manifest" path and rewraps its error code, so callers
     * get a manifest-specific exception with the same code.
     */
    public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException
    {
        try
        {
            return retrieveFolio(folio, "manifest");
        }
        catch (MetadataRetrievalFailedException e)
        {
            throw new ManifestRetrievalFailedException(e.getErrorCode());
        }
    }

    public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException
    {
        return retrieveFolio(folio, "metadata");
    }

    /**
     * what is the last path segment; for folio id "abc" and "metadata" the URL is origin +
     * "/folios/abc/metadata".
     */
    private FolioDescriptor retrieveFolio(Folio folio, String what) throws MetadataRetrievalFailedException
    {
        HttpURLConnection connection = _httpUtils.createConnection(origin(folioPath(folio, what)), null);
        if (connection == null)
        {
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        }
        try
        {
            int code = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(code))
            {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, "%s of %s: HTTP %d", what, folio.getId(), code);
                // A 5xx status maps to INTERNAL_SERVER_ERROR and any other non-2xx, such as 404,
                // to BAD_RESPONSE.
                throw new MetadataRetrievalFailedException(code >= 500 ? ViewerExceptionCode.INTERNAL_SERVER_ERROR : ViewerExceptionCode.BAD_RESPONSE);
            }
            return _parser.parseFolio(connection.getInputStream());
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "%s of %s failed", what, folio.getId());
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        }
        catch (DistributionParserException e)
        {
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The part's zip from byte offset on (a Range request, so a paused download resumes). Closing the stream releases
     * the connection.
     * @throws IOException on no connection or a status other than 200/206
     */
    public InputStream openPart(Folio folio, FolioPart<?> part, long offset) throws IOException
    {
        // Part zips come from the edge endpoint, not the origin; part id "p1" gives edge +
        // "/folios/<id>/parts/p1.zip".
        String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentEdge"),
                folioPath(folio, "parts/" + part.getId() + ".zip"));
        // The offset goes to the connection helper so the request starts at that byte.
        HttpURLConnection connection = _httpUtils.createConnection(url, null, offset);
        if (connection == null)
        {
            throw new IOException("No connection for " + url);
        }
        int code = connection.getResponseCode();
        if (!HttpUtils.isHttpSuccessful(code))
        {
            // Disconnected here because no stream reaches the caller on this path; on success the
            // caller's close releases the connection instead.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        InputStream in = connection.getInputStream();
        // If the status shows the server ignored the range and sent the whole file, the first
        // offset bytes are read and thrown away, so the caller still gets data from offset on. For
        // offset 1000 and a full reply, bytes 0 to 999 are skipped, and a shorter body throws
        // EOFException.
        if (!HttpUtils.canSupportRange(code) && offset > 0)
        {
            ByteStreams.skipFully(in, offset);
        }
        return in;
    }

    /** Acknowledges a completed download with the nonce from verifyEntitlement. Never throws. */
    public boolean sendDownloadComplete(Folio folio, String nonce)
    {
        try
        {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            // The nonce is the one verifyEntitlement returned; a null nonce is sent as an empty
            // field.
            form.add(new BasicNameValuePair("nonce", Strings.nullToEmpty(nonce)));
            form.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
            HttpURLConnection connection = _httpUtils.createConnection(origin(folioPath(folio, "downloadComplete")), null, form, "POST");
            try
            {
                return connection != null && HttpUtils.isHttpSuccessful(connection.getResponseCode());
            }
            finally
            {
                if (connection != null) connection.disconnect();
            }
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Download complete not sent");
            return false;
        }
    }

    // ---- previews ----

    /** The preview's URL; the preview version is part of the path, so a new version is a new cache entry. */
    public String getLibraryPreviewURL(Folio folio, Orientation orientation)
    {
        boolean portrait = orientation == Orientation.PORTRAIT;
        // The version goes into the path as text; for version 3 in landscape the URL ends in
        // "/folios/<id>/preview/landscape/3.png".
        Object version = portrait ? folio.getPortraitPreviewVersion() : folio.getLandscapePreviewVersion();
        return origin(folioPath(folio, "preview/" + (portrait ? "portrait/" : "landscape/") + version + ".png"));
    }

    /** The decoded preview, or null if it could not be fetched or decoded. */
    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation)
    {
        HttpURLConnection connection = _httpUtils.createConnection(getLibraryPreviewURL(folio, orientation), null);
        if (connection == null)
        {
            return null;
        }
        try
        {
            // A non-2xx status returns null without logging; only I/O failures are logged.
            if (!HttpUtils.isHttpSuccessful(connection.getResponseCode()))
            {
                return null;
            }
            byte[] data;
            // The whole body is buffered into memory, and try-with-resources closes the stream
            // before decoding starts.
            try (InputStream in = connection.getInputStream())
            {
                data = ByteStreams.toByteArray(in);
            }
            return _bitmapFactory.get().decodeByteArray(data, 0, data.length);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Preview of %s failed", folio.getId());
            return null;
        }
        finally
        {
            connection.disconnect();
        }
    }

    // ---- helpers ----

    private String origin(String path)
    {
        // Every request except openPart's goes through here, so changing the origin setting moves
        // all of them together.
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentOrigin"), path);
    }

    private static String folioPath(Folio folio, String rest)
    {
        // For id "f1" and rest "entitlement" this gives "/folios/f1/entitlement"; rest may hold
        // further slashes, as the part and preview paths do.
        return "/folios/" + folio.getId() + "/" + rest;
    }

    private static void addIfSet(List<NameValuePair> params, String name, String value)
    {
        // Null and empty are both treated as unset, so a blank value never reaches the query or
        // form.
        if (!Strings.isNullOrEmpty(value))
        {
            params.add(new BasicNameValuePair(name, value));
        }
    }
}
