/*
 * Declares the contract shared by background and callback tasks: execute with a listener that
 * receives the sender and a NovoTaskResult, and setExtraData to attach caller data to that result.
 */
package com.welviro.sdk.tasks;

import android.content.Context;

/**
 * A unit of background work whose outcome is reported once to a listener on the main thread.
 */
public interface NovoTask {

    interface OnTaskCompleteListener {
        void onTaskComplete(NovoTask sender, NovoTaskResult result);
    }

    void execute(Context context, OnTaskCompleteListener listener);

    /**
     * Data handed back unchanged in the result, for the caller's own use.
     */
    void setExtraData(Object extraData);
}
