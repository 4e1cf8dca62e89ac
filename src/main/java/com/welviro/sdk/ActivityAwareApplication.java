/*
 * Tracks the foreground activity and drives a one-time login flow from activity resume events.
 * onActivityResumed and onActivityPaused keep currentActivity and the static loginScreenShown flag
 * current, so they must receive every resume and pause. The first regular activity resumed before
 * SessionManager exists calls startLogin, whose listener reports back through the protected hooks.
 * whenReady defers work until an activity that is not finishing is in front, and delivers it on
 * the next resume.
 */
package com.welviro.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.welviro.sdk.rest.RestConfiguration;
import com.welviro.sdk.ui.LoginActivity;

public abstract class ActivityAwareApplication extends Application {

    /**
     * Static, so it is shared by all instances; it is true from a LoginActivity resume until that
     * LoginActivity pauses while finishing.
     */
    private static boolean loginScreenShown;

    private Activity currentActivity;
    private boolean loginInProgress;
    /**
     * Holds only one deferred callback; a second whenReady call made while no activity is usable
     * replaces the first.
     */
    private SessionReadyListener pendingCallback;

    public void onActivityPaused(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
        if (activity instanceof LoginActivity && activity.isFinishing()) {
            loginScreenShown = false;
        }
    }

    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        if (activity instanceof LoginActivity) {
            loginScreenShown = true;
        }

        // While the login screen is up, any other activity that comes to the front is finished,
        // which keeps the login screen in front.
        if (isRegularActivity(activity) && loginScreenShown) {
            activity.finish();
        } else {
            // With isLoginRequired left at its default of false, onSessionEstablished is never
            // reached from here.
            if (SessionManager.isInitialized()) {
                if (isLoginRequired(activity)) {
                    SessionManager manager = SessionManager.getInstance();
                    if (manager.isSessionActive()) {
                        onSessionEstablished(manager);
                    }
                }
            } else if (isRegularActivity(activity)) {
                startLogin(activity);
            }

            // The field is cleared before the call, so a callback that calls whenReady again can
            // queue a new one.
            if (pendingCallback != null) {
                SessionReadyListener pendingCallback = this.pendingCallback;
                this.pendingCallback = null;
                pendingCallback.onReady(currentActivity);
            }
        }
    }

    protected final Activity getCurrentActivity() {
        return currentActivity;
    }

    protected final Context getContext() {
        // Falls back to the Application when no activity is in front, so callers always get a
        // non-null Context.
        return currentActivity == null ? this : currentActivity;
    }

    /**
     * createRestConfiguration runs inside onCreate, so a subclass must be able to build it before
     * any activity exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the sdk
        NovoSdk.init(this, createRestConfiguration());
    }

    public void onActivityReady(Activity activity) {
    }

    protected void onLoginStateChanged(boolean loggedIn, Activity activity) {
    }

    protected void onSessionCreated(SessionManager manager, SessionState sessionState) {
    }

    protected void onSessionEstablished(SessionManager manager) {
    }

    protected abstract NovoSessionOptions createSessionOptions();

    protected abstract String getClientId();

    protected abstract void onLoginFailed(Exception error);

    private void startLogin(Activity activity) {
        // Prevents a second SessionManager.initialize while the first is still pending; the
        // listener resets the flag.
        if (!loginInProgress) {
            loginInProgress = true;

            final NovoSessionOptions options = createSessionOptions();

            onLoginStateChanged(true, activity);
            SessionManager.initialize(getContext(), getClientId(), options, new SessionManager.SessionListener() {
                @Override
                public void onSessionChanged(SessionManager manager, SessionState sessionState, Exception error) {
                    loginInProgress = false;
                    onLoginStateChanged(false, currentActivity);

                    if (error == null) {
                        onSessionCreated(manager, sessionState);
                    } else {
                        manager.reconnect();
                        // After a failed login no activity counts as current, so whenReady
                        // callbacks queue until the next resume.
                        currentActivity = null; // clear current activity
                        onLoginFailed(error);
                    }
                }
            });
        }
    }

    protected boolean isLoginRequired(Activity activity) {
        return false;
    }

    private boolean isRegularActivity(Activity activity) {
        return !(activity instanceof LoginActivity) && !activity.isFinishing();
    }

    protected abstract RestConfiguration createRestConfiguration();

    public static ActivityAwareApplication get(Context context) {
        // Throws ClassCastException if the application class does not extend this type.
        return (ActivityAwareApplication) context.getApplicationContext();
    }

    public final void whenReady(SessionReadyListener callback) {
        if (currentActivity == null || currentActivity.isFinishing()) {
            pendingCallback = callback;
        } else {
            callback.onReady(currentActivity);
        }
    }

    public static interface SessionReadyListener {
        void onReady(Context context);
    }
}
