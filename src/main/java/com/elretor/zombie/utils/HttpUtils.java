package com.elretor.zombie.utils;

import com.google.common.base.Strings;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils {

    @Inject
    public HttpUtils() {
    }

    @Inject
    HttpUrlConnectionFactory _httpFactory;

    public static boolean isHttpSuccessful(int status) {
        // True for any 2xx status, e.g. 200 or 206.
        return (200 <= status && status < 300);
    }

    public static boolean isHttpError(int status) {
        // Covers both client (4xx) and server (5xx) errors. 3xx and 1xx fall in neither group.
        return (400 <= status && status < 600);
    }

    public static boolean canSupportRange(int status) {
        // Only 206 Partial Content shows that the server honoured the Range header.
        return status == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Creates a connection with the specified URL and query parameters, and sets the range of the
     * data you're looking to receive.
     *
     * @param url The desired url excluding the query string
     * @param qsParameters Query string parameters
     * @param rangeOffset Offset of data start from where the data should start to be received.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> qsParameters, long rangeOffset) {
        // Range is enforced, so even offset 0 sends "bytes=0-", letting a 206 reply reveal range
        // support.
        return createConnection(url, qsParameters, null, null, null, "GET", rangeOffset, true);
    }

    /**
     * Creates a connection with the specified URL and query parameters.
     *
     * @param url The desired url excluding the query string
     * @param qsParameters Query string parameters
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> qsParameters) {
        return createConnection(url, null, qsParameters, "GET");
    }

    /**
     * Create a connection with given url. This will automatically encode the parameters.
     * @param qsParameters parameters to encode into the querystring
     * @param formParameters parameters to pass in the body of the request
     * @param requestHeaders list of headers
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> qsParameters, List<NameValuePair> formParameters, List<Header> requestHeaders, String method) {
        return createConnection(url, qsParameters, formParameters, requestHeaders, method, 0);
    }

    /**
     * Create a connection with given url. This will automatically encode the parameters.
     * @param qsParameters parameters to encode into the querystring
     * @param formParameters parameters to pass in the body of the request
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> qsParameters, List<NameValuePair> formParameters, String method) {
        return createConnection(url, qsParameters, formParameters, method, 0);
    }

    /**
     * Create a connection with given url. This will automatically encode the parameters.
     * @param qsParameters parameters to encode into the querystring
     * @param formParameters parameters to pass in the body of the request
     * @param rangeOffset Offset of the data range to request from the server
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> qsParameters, List<NameValuePair> formParameters, String method, long rangeOffset) {
        return createConnection(url, qsParameters, formParameters, null, method, rangeOffset);
    }

    /**
     * Create a connection with given url. This will automatically encode the parameters.
     * @param qsParameters parameters to encode into the querystring
     * @param formParameters parameters to pass in the body of the request
     * @param requestHeaders list of headers
     * @param rangeOffset Offset of the data range to request from the server
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> qsParameters, List<NameValuePair> formParameters, List<Header> requestHeaders, String method, long rangeOffset) {
        HttpURLConnection urlConnection = null;
        // For POST, or when there are no form parameters, the form parameters are encoded into the
        // body. Otherwise they go into the query string ahead of the query parameters, and the
        // empty body means nothing is written.
        if (method.equals("POST") || formParameters == null || formParameters.isEmpty()) {
            String body = encodeUrlParameters(formParameters);
            urlConnection = createConnection(url, qsParameters, body, requestHeaders, method, rangeOffset);
        } else {
            // HTTP requests without a body dont send form params so append all parameter to the QS parameters
            List<NameValuePair> allParams = new ArrayList<NameValuePair>();
            allParams.addAll(formParameters);
            if (qsParameters != null) allParams.addAll(qsParameters);

            urlConnection = createConnection(url, allParams, "", requestHeaders, method, rangeOffset);
        }

        return urlConnection;
    }

    /**
     * Create a connection with given url. This will <b>NOT</b> automatically encode any parameters.
     * The content type will be set to "application/x-www-form-urlencoded" since the body String is
     * assumed to be encoded already.
     * @param qsParameters parameters to encode into the querystring
     * @param body String, could be encoded form parameters or XML etc.
     * @param requestHeaders list of headers
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> qsParameters, String body, List<Header> requestHeaders, String method, long rangeOffset) {
        // The content type is fixed to form encoding for this overload.
        return createConnection(url, qsParameters, body, requestHeaders, "application/x-www-form-urlencoded", method, rangeOffset);
    }

    /**
     * Create a connection with given url. This will <b>NOT</b> automatically encode any parameters.
     * @param qsParameters parameters to encode into the querystring
     * @param body String, could be encoded form parameters or XML etc.
     * @param requestHeaders list of headers
     * @param contentType value to use for Content-Type
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> qsParameters, String body, List<Header> requestHeaders, String contentType, String method, long rangeOffset) {
        // Range is not enforced here, so a Range header is sent only for offsets above zero.
        return createConnection(url, qsParameters, body, requestHeaders, contentType, method, rangeOffset, false);
    }

    private HttpURLConnection createConnection(String url, List<NameValuePair> qsParameters, String body, List<Header> requestHeaders, String contentType, String method, long rangeOffset, boolean enforceRange) {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", url);

        // Encode any specified querystring params
        String queryString = encodeUrlParameters(qsParameters);
        // The query string is appended with "?", so the url must not already carry one.
        if (queryString != null && !queryString.isEmpty()) {
            url += "?" + queryString;
        }

        HttpURLConnection urlConnection = _httpFactory.createConnection(url);
        OutputStream out = null;

        if (urlConnection != null) {
            try {
                // Timeouts need to be set before connecting
                urlConnection.setConnectTimeout(10000);   // 10 seconds
                // Times are in milliseconds: 10000 ms to connect and 60000 ms between reads.
                urlConnection.setReadTimeout(60000);      // 1 minute
                urlConnection.setRequestMethod(method);

                // Request a specific chunk of data if a range has been specified
                if (rangeOffset > 0 || enforceRange) {
                    // Open-ended range, e.g. offset 1500 sends "bytes=1500-".
                    urlConnection.addRequestProperty("Range", "bytes=" + rangeOffset + "-");
                }

                if (requestHeaders != null) {
                    for (Header header : requestHeaders) {
                        // addRequestProperty appends, so repeated header names are all sent.
                        urlConnection.addRequestProperty(header.getName(), header.getValue());
                    }
                }

                // If there is a body to send, then send it
                if (!Strings.isNullOrEmpty(body)) {
                    // An empty content type falls back to form encoding.
                    if (Strings.isNullOrEmpty(contentType)) {
                        contentType = "application/x-www-form-urlencoded";
                    }

                    urlConnection.setDoOutput(true);

                    urlConnection.setRequestProperty ("Content-Type", contentType);
                    // The length and the written bytes both use the default charset, so they
                    // agree.
                    urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));

                    out = urlConnection.getOutputStream();
                    out.write(body.getBytes());
                    out.flush();
                }
            } catch (IOException e) {
                // On failure the connection is still returned, possibly half configured, so
                // callers must check the response themselves.
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException closeException) {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    }
                }
            }
        }

        return urlConnection;
    }

    /**
     * Null parameters give an empty string, never null.
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        // Encode parameters if any
        return parameters != null ? URLEncodedUtils.format(parameters, "utf-8") : "";
    }

}
