/*
 * Declares the error, paging data and next-page request that a loader exposes beside its loaded
 * result, so list screens can page through results and show failures.
 */
package com.welviro.sdk.rest;

import com.welviro.sdk.model.PagingInfo;

/**
 * What the SDK's loaders report beside their data; read through {@link NovoLoader}.
 */
public interface NovoLoaderExtensions {

    Exception getError();

    PagingInfo getPagingInfo();

    /**
     * Starts loading the next page, if there is one.
     *
     * @return false when no further page was requested
     */
    boolean loadMoreResults();
}
