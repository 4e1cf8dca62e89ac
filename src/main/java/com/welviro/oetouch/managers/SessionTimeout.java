/*
 * Tracks the time since the last user action in one static instance and forces an automatic
 * log-out once the configured timeout passes. startSession creates the instance, but only for a
 * positive timeout. refreshSession and onActivityResumed check for expiry, stamp the action time
 * and, at most once a minute, pass it to SessionManager through sendRefresh. On expiry, isExpired
 * clears the instance and starts the AutoLogOut command. After that, refreshSession,
 * onActivityResumed and onUserAction do nothing until startSession runs again.
 */
package com.welviro.oetouch.managers;

import android.app.Activity;
import android.content.Context;

import com.welviro.oetouch.ui.intents.MainActivityIntents;

public class SessionTimeout
{
    private static SessionTimeout instance;

    /**
     * Determines the maximum interval of time between user actions in milliseconds
     */
    private long timeoutMillis;

    /**
     * The timestamp of the last recorded user action
     */
    private long userId;

    /**
     * The timestamp of the last session refresh call issued to the service
     */
    private long lastRefresh;

    public static void startSession(Context context, long time, long sessionTimeoutMillis)
    {
        if (sessionTimeoutMillis > 0)
        {
            instance = new SessionTimeout();
            instance.userId = time;
            instance.timeoutMillis = sessionTimeoutMillis;
            instance.lastRefresh = System.currentTimeMillis();

            // A start time more than the timeout in the past logs out at once. Otherwise no
            // refresh is sent yet, because lastRefresh was just set.
            refreshSession(context);
        }
        else
        {
            instance = null;
        }
    }

    public static void refreshSession(Context context)
    {
        if (instance != null && !isExpired(context))
        {
            instance.userId = System.currentTimeMillis();
            // refresh at most once a minute
            if (instance.lastRefresh + 60000L < instance.userId)
            {
                sendRefresh(context);
            }
        }
    }

    private static void sendRefresh(Context context)
    {
        instance.lastRefresh = System.currentTimeMillis();
        SessionManager.setLastInteraction(context, instance.userId);
    }

    public static void onActivityResumed(Activity activity)
    {
        if (instance != null)
        {
            refreshSession(activity);
        }
    }

    public static void stopSession()
    {
        instance = null;
    }

    /**
     * Skips the expiry check and the once-a-minute limit, and sends the stored action time
     * unchanged.
     */
    public static void onUserAction(Activity activity)
    {
        if (instance != null)
        {
            sendRefresh(activity);
        }
    }

    private static boolean isExpired(Context context)
    {
        if (instance.userId + instance.timeoutMillis < System.currentTimeMillis())
        {
            instance = null;
            context.startActivity(MainActivityIntents.buildCommandIntent(MainActivityIntents.MainActivityCommand.AutoLogOut, context));

            return true;
        }

        return false;
    }
}
