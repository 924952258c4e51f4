/*
 * Signs a user in against the direct entitlement endpoint and returns the parsed reply. getToken
 * reads the protocol version and endpoint URL from SettingsService. It builds query parameters
 * and, for version 2, an XML body through DirectEntitlementParser, opens a connection through
 * HttpUtils, and passes a successful reply stream back to the parser. Device identity values from
 * DeviceUtils are sent with every request. The connection is always disconnected after the
 * exchange, and on every path that does not throw the method returns a response object, not null.
 */
package com.elretor.zombie.entitlement;

import com.google.common.base.Strings;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.HttpUtils;
import com.elretor.zombie.utils.UriUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DirectEntitlementService
{
    /**
     * Set once by the constructor and only read afterwards.
     */
    private SettingsService _settingsService;
    private HttpUtils _httpUtils;
    private DeviceUtils _deviceUtils;
    private DirectEntitlementParser _xmlParser;

    @Inject
    public DirectEntitlementService(SignalFactory signalFactory,
                                    HttpUtils httpUtils,
                                    SettingsService settingsService,
                                    DeviceUtils deviceUtils,
                                    DirectEntitlementParser xmlParser)
    {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }

    /**
     * Null or empty credentials skip the request entirely and return a response with
     * httpResponseCode -1. Errors from connecting or reading reach the caller as they are, while
     * parse failures arrive as DirectEntitlementParserException.
     */
    public DirectEntitlementResponse getToken(String username, String password) throws Exception
    {
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        HttpURLConnection connection = null;
        if(!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password))
        {
            // Check to see which version we are running.
            int version = com.google.common.base.MoreObjects.firstNonNull(_settingsService.getInteger("Endpoints/DirectEntitlementVersion"), 1);
            String payload = null;
            // GET is the default verb; only version 2 changes it to POST.
            String verb = "GET";
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // Build the set of headers; the server is always asked for XML.
            List<Header> headers = null;
            headers = new ArrayList<Header>();
            headers.add(new BasicHeader("Accept", "application/xml"));

            // If the Endpoints/DirectEntitlementVersion setting is missing, the version falls back
            // to 1. Version 1 sends the credentials as parameters, so the list ends up as
            // emailAddress, password, appId, appVersion, uuid.
            if(version == 1)
            {
                params.add(new BasicNameValuePair("emailAddress", username));
                params.add(new BasicNameValuePair("password", password));
            }
            else if(version == 2)
            {
                // Version 2 sends the credentials in an escaped XML body, so the parameter list
                // holds only appId, appVersion and uuid.
                verb = "POST";
                payload = _xmlParser.createCredentialsPayload(username, password);
            }

            // These parameters are used by both version one and version 2 and so get set into the parameters.
            params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

            try
            {
                final String DIRECT_ENTITLEMENT_URL = _settingsService.getString("Endpoints/DirectEntitlement");
                if(!Strings.isNullOrEmpty(DIRECT_ENTITLEMENT_URL))
                {
                    // The sign-in path is joined onto the configured endpoint. The parameters,
                    // body, headers and verb built above are all handed to HttpUtils here.
                    connection = _httpUtils.createConnection(UriUtils.combinePathParts(DIRECT_ENTITLEMENT_URL, "/SignInWithCredentials"), params, payload, headers, "application/xml", verb, 0L);
                    if(connection != null)
                    {
                        connection.connect();
                        // Wait for the response
                        int responseCode = connection.getResponseCode();
                        // Only a success code leads to parsing. The response's httpResponseCode
                        // then comes from the reply body, not from this status.
                        if(HttpUtils.isHttpSuccessful(responseCode))
                        {
                            response = _xmlParser.parseSignInResponse(connection.getInputStream());
                        }
                        else
                        {
                            // On failure only the status is recorded; token and errorCode stay
                            // null.
                            response.httpResponseCode = responseCode;
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode);
                        }
                    }
                    else
                    {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", DIRECT_ENTITLEMENT_URL);
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT,"direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
                }
            }
            finally
            {
                // This runs even when connect or parsing throws, so the connection is released on
                // every path.
                if (connection != null)
                {
                    // release the connection.
                    connection.disconnect();
                }
            }

            // Keeps the returned value non-null for callers that read its fields directly.
            if(response == null)
            {
                response = new DirectEntitlementResponse();
            }
        }
        else
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT,"username or password was null or empty");
        }
        return response;

    }
}
