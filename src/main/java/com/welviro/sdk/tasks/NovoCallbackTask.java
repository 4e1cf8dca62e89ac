/*
 * Lets a subclass finish a task whenever its own callback fires: execute only stores the listener,
 * and onResult later packs the result, error and extra data into a NovoTaskResult for it.
 */
package com.welviro.sdk.tasks;

import android.content.Context;

/**
 * A task that completes when its subclass calls {@link #onResult}, e.g. from a system callback,
 * instead of running on a background thread.
 */
public abstract class NovoCallbackTask<T> implements NovoTask {

    private OnTaskCompleteListener listener;
    private Object extraData;

    @Override
    public void execute(Context context, OnTaskCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    protected void onResult(T result, Exception error) {
        // Before execute there is no listener, so a call to onResult at that point is dropped.
        if (listener != null) {
            listener.onTaskComplete(this, new NovoTaskResult(result, error, extraData));
        }
    }
}
