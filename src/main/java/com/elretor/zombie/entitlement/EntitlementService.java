/*
 * Keeps this device's entitlement ticket and talks to the entitlement server with it. ensureTicket
 * registers the device for a ticket when none is stored, and authenticate replaces it with a
 * signed-in user's ticket. A request rejected with INVALID_TICKET logs out, so the next
 * ensureTicket starts over. Each request goes through connect, hands any non-success body to the
 * XML parser, wraps I/O failures in an EntitlementException or subtype, and disconnects in a
 * finally. The queue methods add upgrade jobs to _pending, and _runPending drains them on the
 * executor while the device stays online, restarted by network change signals.
 */
package com.elretor.zombie.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import com.google.common.base.Strings;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.entitlement.exceptions.EntitlementException;
import com.elretor.zombie.entitlement.exceptions.EntitlementsRetrievalException;
import com.elretor.zombie.entitlement.exceptions.ReceiptRegistrationException;
import com.elretor.zombie.purchasing.Receipt;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.HttpUtils;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.SharedPreferencesFactory;
import com.elretor.zombie.utils.UriUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the entitlement server (setting Endpoints/EntitlementOrigin): device registration, sign-in (through the
 * direct entitlement service when Endpoints/DirectEntitlement is set), entitlements and receipts. It is the
 * AuthenticationProvider when an AccountId is set. Its state (ticket, token, user) lives in the "EntitlementPrefs"
 * preferences. The constructor does no I/O; the other calls run on the caller's (background) thread, except
 * the queue* methods, which schedule their work for when the device is online.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
    /**
     * Every accessor reads this same private preferences file, so the state outlives the process
     * and is shared by all callers of the singleton.
     */
    private static final String PREFS = "EntitlementPrefs";
    /**
     * Sign-in and device registration write TICKET and LOGGED_IN together, and logout removes all
     * four keys.
     */
    private static final String TICKET = "entitlementTicket";
    private static final String LOGGED_IN = "isLoggedIn";
    private static final String TOKEN = "authToken";
    private static final String USER = "userName";

    /**
     * The authentication signal fires only on a change between signed in and signed out. The token
     * signal fires on every successful sign-in and on the logout of a signed-in user.
     */
    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
    private final SignalFactory.SignalImpl<String> _tokenChangedSignal;
    private final HttpUtils _httpUtils;
    private final SettingsService _settingsService;
    private final DeviceUtils _deviceUtils;
    private final DirectEntitlementService _directEntitlementService;
    private final EntitlementXmlParser _xmlParser;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;

    /** Upgrade work waiting for the network; run in order by _runPending. */
    private final Queue<Runnable> _pending = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Only stores collaborators and creates the two signals; no preferences or network are touched
     * until the first call.
     */
    @Inject
    public EntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService,
                              DeviceUtils deviceUtils, DirectEntitlementService directEntitlementService,
                              EntitlementXmlParser xmlParser, SharedPreferencesFactory sharedPreferencesFactory,
                              BackgroundExecutor executor, NetworkUtils networkUtils)
    {
        _authenticationChangedSignal = signalFactory.createSignal();
        _tokenChangedSignal = signalFactory.createSignal();
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _directEntitlementService = directEntitlementService;
        _xmlParser = xmlParser;
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _executor = executor;
        _networkUtils = networkUtils;
    }

    // ---- AuthenticationProvider ----

    /**
     * Signs in with the user's credentials, or with an auth token given by the caller (token not empty). With
     * Endpoints/DirectEntitlement set, the credentials are first exchanged there for a token.
     */
    @Override
    public boolean authenticate(String user, String password, String token) throws Exception
    {
        // The direct service is used only when the caller gave no token and the setting is
        // non-empty. A token from the caller goes straight to /SignIn.
        if (Strings.isNullOrEmpty(token) && !Strings.isNullOrEmpty(_settingsService.getString("Endpoints/DirectEntitlement")))
        {
            DirectEntitlementResponse direct;
            try
            {
                direct = _directEntitlementService.getToken(user, password);
            }
            catch (IOException e)
            {
                // A network failure and an unreadable reply keep their own codes, apart from
                // refused credentials.
                throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Direct entitlement sign-in failed", e, true);
            }
            catch (DirectEntitlementParserException e)
            {
                throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Direct entitlement reply unreadable", e, true);
            }
            // Any status other than 200, or a 200 without a token, counts as refused credentials;
            // the status and the service's error code go into the message.
            if (direct.httpResponseCode != 200 || Strings.isNullOrEmpty(direct.token))
            {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
                        "Direct entitlement refused the credentials: " + direct.httpResponseCode + " " + direct.errorCode, false);
            }
            // From here on the token from the direct service stands in for the credentials, so
            // /SignIn receives authToken and not the password.
            token = direct.token;
        }
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // Credentials are sent only when there is no token. A null user or password is sent as an
        // empty string.
        if (Strings.isNullOrEmpty(token))
        {
            form.add(new BasicNameValuePair("emailAddress", Strings.nullToEmpty(user)));
            form.add(new BasicNameValuePair("password", Strings.nullToEmpty(password)));
        }
        else
        {
            form.add(new BasicNameValuePair("authToken", token));
        }
        // postForTicket adds uuid and accountId to this form and throws unless the reply carries a
        // ticket.
        TicketResponse ticket = postForTicket("/SignIn", form);
        if (!ticket.isLoggedIn)
        {
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign-in did not log in", false);
        }
        // Read before the write below, so the signal reports only a change from signed out to
        // signed in. A repeated sign-in stores the new ticket without it.
        boolean wasLoggedIn = isAuthenticated();
        // The user's ticket replaces any device ticket. The token and user name are kept so
        // queueAuthenticate can sign in again later.
        prefs().edit().putString(TICKET, ticket.ticket).putBoolean(LOGGED_IN, true)
                .putString(TOKEN, token).putString(USER, user).apply();
        if (!wasLoggedIn)
        {
            _authenticationChangedSignal.dispatch(true);
        }
        // Dispatched on every successful sign-in, even when the token is unchanged, and with null
        // when credentials were used without a direct entitlement token.
        _tokenChangedSignal.dispatch(token);
        return true;
    }

    @Override
    public boolean isAuthenticated()
    {
        // Only the stored flag is read; no request checks that the ticket is still accepted.
        return prefs().getBoolean(LOGGED_IN, false);
    }

    /** Forgets the user and the ticket; the next call registers the device again. */
    @Override
    public void logout()
    {
        boolean wasLoggedIn = isAuthenticated();
        prefs().edit().remove(TICKET).remove(LOGGED_IN).remove(TOKEN).remove(USER).apply();
        // Signals go out only when a user was signed in, so clearing a device-only ticket is
        // silent.
        if (wasLoggedIn)
        {
            _authenticationChangedSignal.dispatch(false);
            _tokenChangedSignal.dispatch(null);
        }
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal()
    {
        return _authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedChangedSignal()
    {
        return _tokenChangedSignal;
    }

    public String getToken()
    {
        return prefs().getString(TOKEN, null);
    }

    public String getUserName()
    {
        return prefs().getString(USER, null);
    }

    /** The stored ticket (the user's or the device's), or null; no I/O. */
    public String getTicket()
    {
        return prefs().getString(TICKET, null);
    }

    // ---- entitlements and receipts ----

    public List<Entitlement> getEntitlements() throws EntitlementException
    {
        // Sends no productId parameter.
        return getEntitlements(null);
    }

    /** The entitlements of the signed-in user or of this device, limited to productIds when given. */
    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // ensureTicket may first register the device, so this call can make two requests.
        params.add(new BasicNameValuePair("ticket", ensureTicket()));
        if (productIds != null)
        {
            for (String productId : productIds)
            {
                // One productId parameter per id, all under the same name; an empty list sends
                // none, the same as null.
                params.add(new BasicNameValuePair("productId", productId));
            }
        }
        // connect rejects a null connection before the try, so the finally below never disconnects
        // null.
        HttpURLConnection connection = connect(_httpUtils.createConnection(entitlementUrl("/entitlements"), params));
        try
        {
            if (!HttpUtils.isHttpSuccessful(connection.getResponseCode()))
            {
                // The error body goes to throwEntitlementsRetrievalError; errorStream gives it an
                // empty stream when the server sent none.
                _xmlParser.throwEntitlementsRetrievalError(errorStream(connection));
            }
            EntitlementsResponse response = _xmlParser.parseEntitlementsResponse(connection.getInputStream());
            // A reply may carry a renewed ticket, which replaces the stored one; an empty ticket
            // keeps the old one.
            if (!Strings.isNullOrEmpty(response.ticketResponse.ticket))
            {
                prefs().edit().putString(TICKET, response.ticketResponse.ticket).apply();
            }
            return response.entitlements;
        }
        catch (IOException e)
        {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Entitlements request failed", e);
        }
        catch (EntitlementParserException e)
        {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.PARSE_ERROR, "Entitlements reply unreadable", e);
        }
        catch (EntitlementException e)
        {
            // Reached only by EntitlementExceptions raised inside the try, such as those from the
            // error parser. Java does not pass the wrappers thrown by the catch clauses above to
            // this one.
            dropRejectedTicket(e);
            throw e;
        }
        finally
        {
            // Runs on success and on every failure path, after the reply stream has been read.
            connection.disconnect();
        }
    }

    /** Registers a single-issue purchase; returning means the folio is entitled. */
    public void registerReceipt(String folioId, Receipt receipt) throws EntitlementException
    {
        // receiptForm gets or creates the ticket first, so folioId is added after the ticket and
        // receipt fields.
        List<NameValuePair> form = receiptForm(receipt);
        form.add(new BasicNameValuePair("folioId", folioId));
        registerReceipt("/receipt", form);
    }

    /** Registers a subscription purchase; returning means the subscription is entitled. */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException
    {
        // Same form as a single-issue receipt but without folioId.
        registerReceipt("/subscriptionReceipt", receiptForm(receipt));
    }

    private List<NameValuePair> receiptForm(Receipt receipt) throws EntitlementException
    {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("ticket", ensureTicket()));
        form.add(new BasicNameValuePair("productId", receipt.productId));
        // If marketplace or type is a null object, String.valueOf sends the text "null".
        form.add(new BasicNameValuePair("marketplace", String.valueOf(receipt.marketplace)));
        form.add(new BasicNameValuePair("type", String.valueOf(receipt.type)));
        form.add(new BasicNameValuePair("receipt", receipt.toString()));
        return form;
    }

    private void registerReceipt(String path, List<NameValuePair> form) throws EntitlementException
    {
        // Always a POST with the form. The body is not read on success, so a 2xx status alone
        // means the receipt was accepted.
        HttpURLConnection connection = connect(_httpUtils.createConnection(entitlementUrl(path), null, form, "POST"));
        try
        {
            if (!HttpUtils.isHttpSuccessful(connection.getResponseCode()))
            {
                _xmlParser.throwReceiptRegistrationError(errorStream(connection));
            }
        }
        catch (IOException e)
        {
            // The IOException appears only in the message; it is not attached as a cause.
            throw new ReceiptRegistrationException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Receipt registration failed: " + e, true);
        }
        catch (EntitlementException e)
        {
            dropRejectedTicket(e);
            throw e;
        }
        finally
        {
            connection.disconnect();
        }
    }

    // ---- upgrade work ----

    /** Signs in again with the stored token once online (tickets from an older viewer are replaced). */
    public void queueAuthenticate()
    {
        queue(new Runnable()
        {
            @Override
            public void run()
            {
                // The token is read when the job runs, not when it is queued, so a logout in
                // between turns the job into a no-op.
                String token = getToken();
                try
                {
                    if (!Strings.isNullOrEmpty(token))
                    {
                        // Passing the stored token skips the direct entitlement exchange; no
                        // password is kept in the preferences.
                        authenticate(getUserName(), null, token);
                    }
                }
                catch (Exception e)
                {
                    // Catching every Exception keeps one failed job from stopping _runPending. The
                    // failed job is not queued again.
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Queued authentication failed");
                }
            }
        });
    }

    /** Registers this device again once online, replacing the stored ticket. */
    public void queueReregisterDevice()
    {
        queue(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Read before ensureTicket, which stores LOGGED_IN as false next to the new
                    // ticket.
                    boolean wasLoggedIn = isAuthenticated();
                    // Removing the ticket makes ensureTicket call /RegisterDevice, while the token
                    // and user name stay stored.
                    prefs().edit().remove(TICKET).apply();
                    ensureTicket();
                    if (wasLoggedIn)
                    {
                        _authenticationChangedSignal.dispatch(false);
                    }
                }
                catch (EntitlementException e)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Queued device registration failed");
                }
            }
        });
    }

    private void queue(Runnable job)
    {
        // The job is queued before any check, so a job added while offline waits for a network
        // change.
        _pending.add(job);
        // The network handler is first attached when the first job is queued.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        if (_networkUtils.isOnline())
        {
            _executor.execute(_runPending);
        }
    }

    private final Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo networkInfo)
        {
            // Runs on each network change; an empty queue or an offline device does nothing.
            if (_networkUtils.isOnline() && !_pending.isEmpty())
            {
                _executor.execute(_runPending);
            }
        }
    };

    private final Runnable _runPending = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            Runnable job;
            // Online is checked before each job, so going offline leaves the rest in _pending
            // until the next network change. poll removes a job before it runs.
            while (_networkUtils.isOnline() && (job = _pending.poll()) != null)
            {
                job.run();
            }
        }
    };

    // ---- helpers ----

    /** The stored ticket, registering this device for an anonymous one first if there is none. */
    private synchronized String ensureTicket() throws EntitlementException
    {
        // Synchronized on the service, so two threads without a ticket do not both register the
        // device.
        String ticket = getTicket();
        if (ticket == null)
        {
            // The form starts empty; postForTicket adds only uuid and accountId.
            ticket = postForTicket("/RegisterDevice", new ArrayList<NameValuePair>()).ticket;
            if (Strings.isNullOrEmpty(ticket))
            {
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Device registration gave no ticket", true);
            }
            // Registration leaves the device signed out, so LOGGED_IN is stored as false next to
            // the ticket.
            prefs().edit().putString(TICKET, ticket).putBoolean(LOGGED_IN, false).apply();
        }
        return ticket;
    }

    private TicketResponse postForTicket(String path, List<NameValuePair> form) throws EntitlementException
    {
        // The caller's list is changed in place. Each caller builds a new list per call, so the
        // parameters are never added twice.
        form.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
        // An unset AccountId is sent as an empty value.
        form.add(new BasicNameValuePair("accountId", Strings.nullToEmpty(_settingsService.getString("AccountId"))));
        HttpURLConnection connection = connect(_httpUtils.createConnection(entitlementUrl(path), null, form, "POST"));
        try
        {
            if (!HttpUtils.isHttpSuccessful(connection.getResponseCode()))
            {
                _xmlParser.throwTicketParseError(errorStream(connection));
            }
            TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
            // A success status without a ticket is an error, so callers never store an empty
            // ticket.
            if (Strings.isNullOrEmpty(response.ticket))
            {
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Reply without ticket from " + path, true);
            }
            return response;
        }
        catch (IOException e)
        {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Request failed: " + path, e, true);
        }
        catch (EntitlementParserException e)
        {
            throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Reply unreadable: " + path, e, true);
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** A ticket the server no longer accepts is forgotten (and the user signed out), so the next call registers anew. */
    private void dropRejectedTicket(EntitlementException e)
    {
        // Only INVALID_TICKET clears state; other errors leave the ticket and sign-in as they are.
        if (e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
        {
            // logout also removes the token and user, and signals the logout of a signed-in user.
            logout();
        }
    }

    private static HttpURLConnection connect(HttpURLConnection connection) throws EntitlementException
    {
        // A null connection means createConnection could not open one, and it is reported as a
        // network problem.
        if (connection == null)
        {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No connection", true);
        }
        return connection;
    }

    private static InputStream errorStream(HttpURLConnection connection)
    {
        InputStream in = connection.getErrorStream();
        // The error parser always gets a stream: an empty one when the server sent no error body.
        return in != null ? in : new ByteArrayInputStream(new byte[0]);
    }

    private String entitlementUrl(String path)
    {
        // Each endpoint is a path under the Endpoints/EntitlementOrigin setting, for example
        // "/SignIn" or "/entitlements".
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), path);
    }

    private SharedPreferences prefs()
    {
        return _sharedPreferencesFactory.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
