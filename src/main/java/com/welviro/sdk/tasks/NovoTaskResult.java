/*
 * Carries a task's outcome in final fields; success is judged by the error alone, so a succeeded
 * result may still hold a null value.
 */
package com.welviro.sdk.tasks;

/**
 * Outcome of a {@link NovoTask}: its value, its error and the caller's extra data.
 */
public class NovoTaskResult {

    private final Object value;
    private final Exception error;
    private final Object extraData;

    public NovoTaskResult(Object value, Exception error, Object extraData) {
        this.value = value;
        this.error = error;
        this.extraData = extraData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        // The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
        // uses the value.
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtraData() {
        return (T) extraData;
    }

    public Exception getError() {
        return error;
    }

    public boolean succeeded() {
        return error == null;
    }

    public boolean failed() {
        return error != null;
    }
}
