/*
 * Narrows ObjectRequest to answers that wrap item lists: the factories fix the HTTP method, and
 * each builder override calls the parent and returns this with the list type, so chained calls
 * keep ObjectListRequest<I, W> instead of falling back to ObjectRequest<W>.
 */
package com.welviro.sdk.rest;

import com.welviro.sdk.model.ItemsContainer;

/**
 * A request whose answer W wraps a list of items I; list loaders unwrap the items.
 */
public class ObjectListRequest<I, W extends ItemsContainer<I>> extends ObjectRequest<W> {

    public ObjectListRequest(HttpMethod method, String path, Class<W> wrapperType) {
        super(method, path, wrapperType);
    }

    public static <I, W extends ItemsContainer<I>> ObjectListRequest<I, W> GET(String path, Class<I> itemType, Class<W> wrapperType) {
        return new ObjectListRequest<>(HttpMethod.GET, path, wrapperType);
    }

    public static <I, W extends ItemsContainer<I>> ObjectListRequest<I, W> DELETE(String path, Class<I> itemType, Class<W> wrapperType) {
        return new ObjectListRequest<>(HttpMethod.DELETE, path, wrapperType);
    }

    @Override
    public ObjectListRequest<I, W> addQueryParam(String name, String value) {
        super.addQueryParam(name, value);
        return this;
    }

    @Override
    public ObjectListRequest<I, W> appendPathComponent(String component) {
        super.appendPathComponent(component);
        return this;
    }

    @Override
    public ObjectListRequest<I, W> setRequestObject(Object requestObject) {
        super.setRequestObject(requestObject);
        return this;
    }
}
