/*
 * Adapts a REST call to the task framework: the constructors build or accept the call, and
 * performTask executes it with the task's context.
 */
package com.welviro.sdk.rest;

import android.content.Context;

import com.welviro.sdk.tasks.NovoAsyncTask;

/**
 * Runs a {@link NovoRestCall} in the background; the task's value is the call's result and its
 * error the call's error.
 */
public class NovoRestTask<T> extends NovoAsyncTask<T> {

    private final NovoRestCall<T> call;

    public NovoRestTask(NovoRestCall<T> call) {
        this.call = call;
    }

    public NovoRestTask(ObjectRequest<T> request) {
        this(new NovoRestCall<>(request));
    }

    /**
     * The value is the list request's wrapper object.
     */
    @SuppressWarnings("unchecked")
    public NovoRestTask(ObjectListRequest<?, ?> request) {
        this((NovoRestCall<T>) new NovoRestCall<>(request));
    }

    @Override
    protected T performTask(Context context) throws Exception {
        NovoRestCall.Response<T> response = call.execute(context);
        // The call's error is recorded, not thrown, so performTask returns normally and the result
        // still becomes the value.
        setError(response.error);
        return response.result;
    }
}
