/*
 * Drives SessionTimeout with a 1000 ms limit and real sleeps, so the outcome rests on wall-clock
 * timing.
 */
package com.welviro.oetouch.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welviro.oetouch.ui.intents.MainActivityIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The inactivity rule: an interaction restarts the timeout, a pause doesn't; past it, MainActivity logs out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

    @Test
    public void interactionExtendsTheSessionPauseDoesNotAndInactivityLogsOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Timeline: refresh at 600 ms; the check at 1200 ms is 600 ms after it, so no logout.
        // onUserAction runs at 1700 ms, and the check at 2400 ms is 1800 ms after the refresh, so
        // AutoLogOut is started.
        SessionTimeout.startSession(activity, System.currentTimeMillis(), 1000);
        Thread.sleep(600);
        SessionTimeout.refreshSession(activity);
        Thread.sleep(600);
        SessionTimeout.onActivityResumed(activity);
        // At this point no activity at all may have been started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Thread.sleep(500);
        SessionTimeout.onUserAction(activity);
        Thread.sleep(700);
        SessionTimeout.onActivityResumed(activity);
        Intent logout = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityIntents.MainActivityCommand.AutoLogOut, MainActivityIntents.getCommand(logout));
    }
}
