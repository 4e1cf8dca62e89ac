/*
 * Builds a REST request step by step: the factories fix method and result type, the chainable
 * setters add query parameters, path components and a body, and the getters feed the executing
 * call. The path is kept in a mutable builder and the query as an ordered list of name-value
 * pairs, so a request can be extended after creation; getResourceUri and getRelativeUrl read the
 * current state each time.
 */
package com.welviro.sdk.rest;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Describes one REST call: method, resource path, query parameters, body object and the type the
 * answer is read into. Paths are relative to the server's base URL.
 */
public class ObjectRequest<T> {

    public enum HttpMethod { GET, POST, PUT, DELETE }

    private final HttpMethod method;
    private final RestResultType<T> resultType;
    private final StringBuilder resourceUri;
    /**
     * Pairs keep insertion order and names may repeat; each entry is {name, value}.
     */
    private final List<String[]> queryParams = new ArrayList<>();
    private Object requestObject;

    public ObjectRequest(HttpMethod method, String path, RestResultType<T> resultType) {
        this.method = method;
        this.resultType = resultType;
        this.resourceUri = new StringBuilder(path);
    }

    public ObjectRequest(HttpMethod method, String path, Class<T> resultType) {
        this(method, path, new RestResultType<>(resultType));
    }

    public static <T> ObjectRequest<T> GET(String path, Class<T> resultType) {
        return new ObjectRequest<>(HttpMethod.GET, path, resultType);
    }

    public static <T> ObjectRequest<T> POST(String path, Class<T> resultType) {
        return new ObjectRequest<>(HttpMethod.POST, path, resultType);
    }

    public static <T> ObjectRequest<T> PUT(String path, Class<T> resultType) {
        return new ObjectRequest<>(HttpMethod.PUT, path, resultType);
    }

    public static ObjectRequest<Void> DELETE(String path) {
        return new ObjectRequest<>(HttpMethod.DELETE, path, Void.class);
    }

    public ObjectRequest<T> addQueryParam(String name, String value) {
        queryParams.add(new String[]{name, value});
        return this;
    }

    /**
     * Sets the parameter to the single value given.
     */
    public void replaceQueryParam(String name, String value) {
        // Every pair with that name is removed before the new one is appended at the end, e.g.
        // a=1, b=2, a=3 with a replaced by 4 becomes b=2, a=4.
        for (Iterator<String[]> it = queryParams.iterator(); it.hasNext(); ) {
            if (it.next()[0].equals(name)) {
                it.remove();
            }
        }
        addQueryParam(name, value);
    }

    /**
     * Appends the component, as given, to the path after a "/" (one it starts with counts).
     * Callers encode components that need it.
     */
    public ObjectRequest<T> appendPathComponent(String component) {
        resourceUri.append(component.startsWith("/") ? "" : "/").append(component);
        return this;
    }

    public ObjectRequest<T> setRequestObject(Object requestObject) {
        this.requestObject = requestObject;
        return this;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public RestResultType<T> getResultType() {
        return resultType;
    }

    public Object getRequestObject() {
        return requestObject;
    }

    /**
     * The path without the query; loaders observe content changes under it.
     */
    public String getResourceUri() {
        return resourceUri.toString();
    }

    /**
     * The path and the URL-encoded query string.
     */
    public String getRelativeUrl() {
        StringBuilder url = new StringBuilder(resourceUri);
        char separator = '?';
        for (String[] param : queryParams) {
            // Pairs with a null value are left out of the URL, so replacing a parameter with null
            // drops it; the separator only turns into '&' after a pair has been written.
            if (param[1] != null) {
                // Both parts are escaped, e.g. path /items with q=a b gives /items?q=a%20b.
                url.append(separator).append(Uri.encode(param[0])).append('=').append(Uri.encode(param[1]));
                separator = '&';
            }
        }
        return url.toString();
    }
}
