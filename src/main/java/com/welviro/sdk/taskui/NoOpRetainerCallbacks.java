/*
 * Implements every RetainerFragment.RetainerCallbacks hook with an empty body, so a subclass can
 * override only the lifecycle events it needs and still be passed to RetainerFragment.setRetained
 * to receive them.
 */
package com.welviro.sdk.taskui;

import android.content.Context;

public class NoOpRetainerCallbacks implements RetainerFragment.RetainerCallbacks {
    @Override
    public void onRetainerAttached(RetainerFragment fragment, Context context) { }

    @Override
    public void onRetainerCreated(RetainerFragment fragment) { }

    @Override
    public void onRetainerDestroyed(RetainerFragment fragment) { }

    @Override
    public void onRetainerDetached(RetainerFragment fragment) { }

    @Override
    public void onRetainerPaused(RetainerFragment fragment) { }

    @Override
    public void onRetainerResumed(RetainerFragment fragment) { }

    @Override
    public void onRetainerStarted(RetainerFragment fragment) { }

    @Override
    public void onRetainerStopped(RetainerFragment fragment) { }
}
