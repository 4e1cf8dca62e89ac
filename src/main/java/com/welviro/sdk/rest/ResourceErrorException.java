/*
 * Turns a ResourceError into a checked exception, keeping the whole error so callers can still
 * read its status code.
 */
package com.welviro.sdk.rest;

/**
 * A non-2xx answer; its message is the server's errorMessage.
 */
public class ResourceErrorException extends Exception {

    private final ResourceError error;

    public ResourceErrorException(ResourceError error) {
        super(error.getErrorMessage());
        this.error = error;
    }

    public ResourceError getError() {
        return error;
    }
}
