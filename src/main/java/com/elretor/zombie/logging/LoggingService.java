package com.elretor.zombie.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.HttpUtils;
import com.elretor.zombie.utils.UriUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends client events to the remote logging endpoint as query parameters, one HTTP request per
 * event.
 */
@Singleton
public class LoggingService {
    
    /** Service Name for logging */
    private static final String SERVICE_NAME = "loggingservice";
    
    /** Client events enum. */
    public enum ClientEvent {
        VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
        VIEWER_CATALOG_ERROR("ViewerCatalogError"),
        VIEWER_MANIFEST_ERROR("ViewerManifestError"),
        VIEWER_ARTICLE_ERROR("ViewerArticleError"),
        VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
        VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
        VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
        VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
        ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");
        
        private String _event;
        
        ClientEvent(String event) {
            this._event = event;
        }
        
        @Override
        public String toString() {
            return _event;
        }
    }
    
    /**
     * Each toString value is what gets sent as the underlayingReason field.
     */
    public enum ClientEventUnderlyingReason {
        // DPS Client Service Events
        CANNOT_PARSE_RESPONSE("CannotParseResponse"),
        REQUEST_FAILED("RequestFailed"),

        // Download Service Errors
        MD5_MISMATCH("MD5Mismatch"),
        ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"),
        CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),
        ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"),
        FILE_SYSTEM_ERROR("AccessFilesystemFailed"),
        ARTICLE_DOWNLOAD_FAILED ("ArticleDownloadFailed"),
        CANNOT_ADD_RECEIPT("CannotAddReceipt"),
        
        PURCHASE_FAILED ("PurchaseFailed"),
        CANNOT_OPEN_PURCHASE_DIALOG ("CannotOpenPurchaseDialog"),
        MISSING_PURCHASE_INFO("MissingPurchaseInfo"),

        // DPS Client Service Statuses
        WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
        USER_NOT_SIGNED_IN("UserNotSignedIn"),
        PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),

        // Store Service Events
        CANNOT_CONTACT_STORE("CannotContactStore"),
        CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
        CANNOT_FIND_RECEIPT("CannotFindReceipt"),
        BILLING_SERVICE_FAILURE ("BillingServiceFailure"),

        // DPS Client Service Statuses
        INVALID_BROKER("InvalidBroker"),
        ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
        
        // Publication Service Errors
        PUBLICATION_CONFIGURATION("PublicationConfiguration"),
        
        UNKNOWN("unknown"),
        
        INVALID_PURCHASE("InvalidPurchase");

        private String _reason;
        ClientEventUnderlyingReason(String reason) {
            _reason = reason;
        }
        @Override
        public String toString() {
            return _reason;
        }
    }
    
    public enum ClientEventErrorType {
        XML_PARSE("xmlParse"),
        JSON_PARSE("jsonParse"),
        /**
         * INCOMPLETE_DOWNLOAD sends the same string as JSON_PARSE, so the two cannot be told apart
         * on the server.
         */
        INCOMPLETE_DOWNLOAD("jsonParse"),
        ENTITLEMENT("entitlement"),
        FAILURE_RESPONSE("failureResponse"),
        MISSING_DATA("missingData"),
        EXTRACTION("extraction"),
        VALIDATE("validate"),
        UNAVAILABLE("unavailable"),
        UNCATELOGED("uncateloged"),
        REGISTER_DEVICE("registerDevice");
        
        private String _type;
        
        ClientEventErrorType(String type) {
            _type = type;
        }
        
        @Override
        public String toString() {
            return _type;
        }
    }
    
    public static class ClientEventPayload {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;
        
        /**
         * Null fields are kept in the map; getKeyValuePairsString drops them later.
         */
        public Map<String, String> getPropertiesMap() {
            Map<String, String> map = new HashMap<String, String>();
            
            map.put("httpStatusCode", httpStatusCode);
            map.put("httpStatusString", httpStatusString);
            map.put("message", message);
            map.put("requestUrl", requestUrl);
            map.put("entitlementTicket", entitlementTicket);
            
            return map;
        }
    }

    // injects deps
    @Inject SettingsService _settingsService;
    @Inject DeviceUtils _deviceUtils;
    @Inject HttpUtils _httpUtils;
    @Inject BackgroundExecutor _backgroundExecutor;

    @Inject
    public LoggingService() {
    }

    /**
     * Logs client event to the logging service.
     * Use {@link #createLogBuilder()} instead.
     * @param issueId Issue id.
     * @param clientEvent One of ClientEvent.
     * @param externalErrorCode External error code.
     * @param errorType Type of error when available.
     * @param data additional data for the client event.
     */
    public void logClientEvent(String issueId, ClientEvent clientEvent, String externalErrorCode, ClientEventErrorType errorType, String data) {
        // A null event gives a null code, which sendClientEvent then leaves out of the request.
        String event = (clientEvent == null) ? null : clientEvent.toString();
        
        Map<String, String> additionalParams = new HashMap<String, String>();
        additionalParams.put("externalErrorCode", externalErrorCode);
        additionalParams.put("errorType", (errorType == null) ? null : errorType.toString());
        String comment = getKeyValuePairsString(additionalParams);

        // Returns at once; the request runs on the background executor.
        sendClientEventInBackground(issueId, event, comment, data);
    }

    /**
     * Logs client event to the logging service.
     * Use {@link #createLogBuilder()} instead.
     * @param issueId Issue id.
     * @param clientEvent One of ClientEvent.
     * @param externalErrorCode External error code.
     * @param errorType Type of error when available.
     * @param integratorId ID of the integrator.
     * @param articleId ID of the article.
     * @param responseSizeExpected Expected response size
     * @param responseSizeActual actual response size.
     * @param clientEventUnderlyingReason Underlying reason.
     * @param clientEventBody Client event payload.
     */
    public void logClientEvent(String issueId, ClientEvent clientEvent, String externalErrorCode, ClientEventErrorType errorType, String integratorId, String articleId, String responseSizeExpected, String responseSizeActual, ClientEventUnderlyingReason clientEventUnderlyingReason, ClientEventPayload clientEventBody) {

        Map<String, String> additionalParams = new HashMap<String, String>();
        additionalParams.put("articleId", articleId);
        additionalParams.put("integratorId", integratorId);
        additionalParams.put("responseSizeActual", responseSizeActual);
        additionalParams.put("responseSizeExpected", responseSizeExpected);
        // The key is spelled "underlayingReason" on the wire; renaming it changes the reported
        // field name.
        additionalParams.put("underlayingReason", (clientEventUnderlyingReason == null) ? null : clientEventUnderlyingReason.toString());
        String comment = getKeyValuePairsString(additionalParams);
        if (clientEventBody != null) {
            // Payload pairs are joined after the main pairs with one space, for example
            // "articleId=7 message=timeout".
            String bodyParams = getKeyValuePairsString(clientEventBody.getPropertiesMap());
            comment += " " + bodyParams;
        }

        // The joined string goes into the data slot of the five-argument overload, which adds its
        // own externalErrorCode and errorType description.
        this.logClientEvent(issueId, clientEvent, externalErrorCode, errorType, comment);
    }

    /**
     * Creates a {@link LoggingServiceParameterBuilder} to help building all the parameters
     * for the {@link #logClientEvent} method.
     * @return new LoggingServiceParameterBuilder.
     */
    public LoggingServiceParameterBuilder createLogBuilder() {
        return new LoggingServiceParameterBuilder(this);
    }

    /**
     * Sends client event to the logging service in background thread.
     * @param issueId Issue id.
     * @param code Client event code.
     * @param description Description is typically a list consisting in key=value tokens separated
     *        with spaces.
     * @param data additional data for the client event.
     */
    public void sendClientEventInBackground(final String issueId, final String code, final String description, final String data) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                sendClientEvent(issueId, code, description, data);
            }
        };
        _backgroundExecutor.execute(run);
    }

    /**
     * Sends client event to the logging service in this thread.
     * @param issueId Issue id.
     * @param code Client event code.
     * @param description Description is typically a list consisting in key=value tokens separated
     *        with spaces.
     * @param data additional data for the client event.
     */
    public void sendClientEvent(String issueId, String code, String description, String data) {
        // Get log service url. Abort early if url is invalid.
        String logServiceUrl = getServiceUrl();
        // Without a usable endpoint nothing is sent and no error is logged.
        if (Strings.isNullOrEmpty(logServiceUrl)) {
            return;
        }

        HttpURLConnection urlConnection = null;

        // Create arguments to pass to the service
        List<NameValuePair> params = getDefaultQueryParams();
        // Empty or null values are left out so the request carries no blank parameters.
        if (!Strings.isNullOrEmpty(issueId)) {
            params.add(new BasicNameValuePair("issueId", issueId));
        }

        if (!Strings.isNullOrEmpty(code)) {
            params.add(new BasicNameValuePair("code", code));
        }

        if (!Strings.isNullOrEmpty(description)) {
            params.add(new BasicNameValuePair("description", description));
        }
        
        if (!Strings.isNullOrEmpty(data)) {
            params.add(new BasicNameValuePair("data", data));
        }

        try {
            String url = UriUtils.combinePathParts(logServiceUrl, "/logClientEvent");
            
            urlConnection = _httpUtils.createConnection(url, params);
            // A null connection ends the call silently with nothing to disconnect.
            if (urlConnection == null) {
                return;
            }

            // The five-second read timeout keeps a slow server from holding a background thread
            // for long.
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();

            if (HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", urlConnection.getURL().toString());
            } else {
                DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s",  urlConnection.getResponseCode(), urlConnection.getURL().toString());
            }
        } catch (IOException e) {
            // Failures are only logged locally; the event is dropped and never retried.
            DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
        } finally {
            if (urlConnection != null) {
                // Runs on every path after a connection exists, including non-success responses
                // and IOException.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Gets client version.
     * @return client version string.
     */
    protected String getClientVersion() {
        return _deviceUtils.getClientVersion();
    }

    /**
     * Return default query params for logging 
     * @return List of query params
     */
    protected List<NameValuePair> getDefaultQueryParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
        params.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
        params.add(new BasicNameValuePair("clientVersion", getClientVersion()));
        params.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        return params;
    }

    /**
     * Gets service url.
     * @return service url.
     */
    protected String getServiceUrl() {
        String baseUrl = _settingsService.getString("Endpoints/LoggingService");

        // Without a logging endpoint, fall back to the fulfillment origin; otherwise make sure it ends with the service name.
        if (Strings.isNullOrEmpty(baseUrl)) {
            // The fallback origin is returned without the service name appended.
            baseUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
        } else {
            // An endpoint already ending in the service name is kept as is, so it is never
            // doubled.
            if (!baseUrl.endsWith(SERVICE_NAME)) {
                baseUrl = UriUtils.combinePathParts(baseUrl, SERVICE_NAME);
            }
        }
        return baseUrl;
    }

    /**
     * Joins the key/value pairs into a string.
     * @param pairs map of key/value pairs.
     * @return joined string.
     */
    protected String getKeyValuePairsString(Map<String, String> pairs) {
        // HashMap order is unspecified, so the pairs appear in no fixed order.
        String output = "";
        for(Map.Entry<String, String> entry : pairs.entrySet()) {
            if (entry.getValue() != null) {
                // Values are not escaped, so a value containing spaces or "=" cannot be split back
                // apart.
                output += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
            }
        }
        
        if (!Strings.isNullOrEmpty(output)) {
            // Drops the trailing space; an all-null map returns an empty string.
            output = output.substring(0, output.length() -1);            
        }
        
        return output;
    }
}
