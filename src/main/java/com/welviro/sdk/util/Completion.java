/*
 * Callback that receives an asynchronous operation's result and error together.
 */
package com.welviro.sdk.util;

/**
 * Callback for an asynchronous operation: exactly one of result or error is normally set.
 */
public interface Completion<R, E> {
    void onComplete(R result, E error);
}
