// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves).
// Building it starts an in-process "service" that reports itself ready with no scanner attached;
// its events go through greenrobot's default EventBus, as the real SDK's do, so subscribers
// registered here get them (scans, device and connection states) on their @Subscribe methods.
package com.socketmobile.capture.android;

import android.content.Context;

import com.socketmobile.capture.AppKey;
import com.socketmobile.capture.android.events.ConnectionStateEvent;
import com.socketmobile.capture.client.CaptureClient;
import com.socketmobile.capture.client.ConnectionState;

import org.greenrobot.eventbus.EventBus;

public class Capture {
    /** A restart within this time counts as recent. */
    private static final long RESTART_INTERVAL_MS = 60000L;

    private static CaptureClient client;
    private static long lastRestart;

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static CaptureClient get() {
        return client;
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    /** There is no companion service to install: the stand-in is its own service. */
    public static void installCompanion(Context context) {
    }

    public static boolean notRestartedRecently() {
        return System.currentTimeMillis() - lastRestart > RESTART_INTERVAL_MS;
    }

    public static void restart(Context context) {
        lastRestart = System.currentTimeMillis();
        start();
    }

    private static void start() {
        client = new CaptureClient();
        EventBus.getDefault().postSticky(new ConnectionStateEvent(new ConnectionState(ConnectionState.READY, null)));
    }

    public static class Builder {
        private AppKey appKey;

        public Builder appKey(AppKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder enableLogging(boolean enabled) {
            return this;
        }

        public CaptureClient build() {
            start();
            return client;
        }
    }
}
