/*
 * Builds one HTTP request from either a raw byte body or an ObjectRequest, sends it on the calling
 * thread, and returns a Response instead of throwing. execute resolves the base URL and headers
 * from the account and writes any body. On a 2xx answer it maps the JSON into the result type and
 * tells content observers that the touched resources changed. All setters must be called before
 * execute, which reads them on each call.
 */
package com.welviro.sdk.rest;

import android.content.Context;
import android.net.Uri;

import com.welviro.sdk.NovoAccount;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.SessionManager;
import com.welviro.sdk.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A synchronous call to the account's data server ({@link NovoAccount#getActiveBaseURL()}, with
 * the account's HTTP headers). The account is the one set with {@link #setRequestAccount}, else
 * the session's. Every failure, a non-2xx answer included, comes back in {@link Response#error}.
 */
public class NovoRestCall<T> {

    /**
     * One outcome is filled per call, except for a 2xx answer with an empty body or a void type,
     * where both stay null.
     */
    public static class Response<T> {
        public Exception error;
        public T result;
    }

    private final ObjectRequest<T> request;
    private final RestResultType<T> resultType;
    private String requestMethod;
    private String requestContentType;
    private String resourcePath;
    private byte[] requestData;
    private NovoAccount requestAccount;
    private boolean notifyThisResource;
    private List<String> addlChangedPaths = Collections.emptyList();

    /**
     * Defaults to GET with no path; without setResourcePath, the call goes to the base URL itself.
     */
    public NovoRestCall(Class<T> resultType) {
        this.request = null;
        this.resultType = new RestResultType<>(resultType);
        this.requestMethod = "GET";
    }

    /**
     * Method, path and result type come from the request, and setRequestMethod and setResourcePath
     * can still override them afterwards.
     */
    public NovoRestCall(ObjectRequest<T> request) {
        this.request = request;
        this.resultType = request.getResultType();
        this.requestMethod = request.getMethod().name();
        this.resourcePath = request.getRelativeUrl();
    }

    public void setRequestMethod(String requestMethod) { this.requestMethod = requestMethod; }

    public void setRequestContentType(String requestContentType) { this.requestContentType = requestContentType; }

    public void setResourcePath(String resourcePath) { this.resourcePath = resourcePath; }

    public void setRequestData(byte[] requestData) { this.requestData = requestData; }

    public void setRequestAccount(NovoAccount requestAccount) { this.requestAccount = requestAccount; }

    /**
     * After a successful call, notify observers of the request's own resource URI.
     */
    public void sendContentChangedToThisResource(boolean notify) { this.notifyThisResource = notify; }

    /**
     * After a successful call, also notify observers of these resource paths.
     */
    public void sendContentChangeToAddlPaths(String... paths) { this.addlChangedPaths = Arrays.asList(paths); }

    /**
     * Throws when neither a request account nor a session account exists; execute catches the
     * exception and returns it as the error.
     */
    protected String getBaseURL(Context context) {
        NovoAccount account = getAccount();
        if (account == null) {
            throw new IllegalStateException("No account for the data server");
        }
        return account.getActiveBaseURL();
    }

    protected Map<String, String> getHeaders() {
        NovoAccount account = getAccount();
        return account == null ? null : account.getHttpHeaders();
    }

    /**
     * An account set on the call wins over the session's; a missing SessionManager instance yields
     * null rather than an exception.
     */
    private NovoAccount getAccount() {
        if (requestAccount != null) {
            return requestAccount;
        }
        SessionManager manager = SessionManager.getInstance();
        return manager == null ? null : manager.getAccount();
    }

    /**
     * Raw bytes take priority over the request object, matching writeBody, so setting both sends
     * only the bytes.
     */
    protected boolean hasBody() {
        return requestData != null || (request != null && request.getRequestObject() != null);
    }

    /**
     * Only called when hasBody is true, so when requestData is null, the request and its object
     * are present.
     */
    protected void writeBody(OutputStream os, Context context) throws IOException {
        if (requestData != null) {
            os.write(requestData);
        } else {
            getObjectMapper().writeValue(os, request.getRequestObject());
        }
    }

    private ObjectMapper getObjectMapper() {
        return NovoSdk.getObjectMapper();
    }

    public Response<T> execute(Context context) {
        Response<T> response = new Response<>();
        HttpURLConnection conn = null;
        try {
            // With a base of B, the path "orders" and the path "/orders" both give B/orders, and
            // an empty path gives B alone.
            String base = getBaseURL(context);
            String path = StringUtils.emptyIfNull(resourcePath);
            URL url = new URL(path.startsWith("/") || path.isEmpty() ? base + path : base + "/" + path);
            conn = (HttpURLConnection) url.openConnection();
            RestConfiguration config = NovoSdk.getConfiguration();
            // The configured socket factory and hostname verifier apply only to HTTPS connections
            // and only when a factory is set; otherwise the platform defaults stay.
            if (conn instanceof HttpsURLConnection && config.getNovoSocketFactory() != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(config.getNovoSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(config.getNovoHostNameVerifier());
            }
            // Limits are in milliseconds, 30 s to connect and 60 s to read, and a timeout surfaces
            // as the exception in Response.error.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod(requestMethod);
            conn.setRequestProperty("Accept", "application/json");
            Map<String, String> headers = getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (hasBody()) {
                conn.setDoOutput(true);
                // Content-Type is set only when a body is sent; it defaults to UTF-8 JSON unless
                // setRequestContentType was called.
                conn.setRequestProperty("Content-Type",
                        requestContentType != null ? requestContentType : "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                // The stream is closed even when writing fails, before the exception reaches the
                // catch below.
                try {
                    writeBody(os, context);
                } finally {
                    os.close();
                }
            }

            int status = conn.getResponseCode();
            // Statuses from 400 up are read from the error stream, which may be null and then
            // reads as empty; a 3xx is read from the normal stream but still treated as an error
            // below.
            byte[] body = readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (status / 100 == 2) {
                // An empty 2xx body, as with a 204, or a void result type leaves result null but
                // still counts as success.
                if (body.length > 0 && !resultType.isVoid()) {
                    response.result = getObjectMapper().readValue(body, 0, body.length, resultType.getJavaType());
                }
                // Runs only after parsing succeeds; if readValue throws, the catch records the
                // error and observers are not notified.
                notifyContentChanges(context);
            } else {
                response.error = new ResourceErrorException(readError(status, conn.getResponseMessage(), body));
            }
        } catch (Exception e) {
            response.error = e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * The errorMessage of a JSON error body, else the HTTP status line.
     */
    private ResourceError readError(int status, String statusMessage, byte[] body) {
        // A parse failure and a null result both fall back to an empty ResourceError, so the
        // status code can always be set.
        ResourceError error = null;
        try {
            error = getObjectMapper().readValue(body, 0, body.length, ResourceError.class);
        } catch (Exception e) {
            error = null;
        }
        if (error == null) {
            error = new ResourceError();
        }
        error.setStatusCode(status);
        // For example, a 404 with a non-JSON body and the status line Not Found yields the message
        // "HTTP 404 Not Found".
        if (StringUtils.isNullOrEmpty(error.getErrorMessage())) {
            error.setErrorMessage("HTTP " + status + " " + StringUtils.emptyIfNull(statusMessage));
        }
        return error;
    }

    /**
     * The extra paths are copied first because the stored list is fixed-size or immutable, so
     * adding the resource URI to it directly would throw.
     */
    private void notifyContentChanges(Context context) {
        List<String> paths = new ArrayList<>(addlChangedPaths);
        if (notifyThisResource && request != null) {
            paths.add(request.getResourceUri());
        }
        for (String path : paths) {
            Uri uri = NovoLoader.createContentUri(path);
            if (uri != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * Reads the whole stream in 8 KB chunks and closes it; a null stream gives an empty array, so
     * callers need no null check.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }
}
