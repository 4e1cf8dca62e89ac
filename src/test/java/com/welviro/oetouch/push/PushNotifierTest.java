/*
 * Drives the push service as the messaging platform would. A token that arrives before login is
 * held by the SDK's session manager, then sent as deviceToken in the installation request once the
 * app starts. Each incoming message becomes a posted notification whose content intent carries the
 * message's payload to MainActivity as a push command. Replaying that intent switches the page.
 * AppHarness supplies the running activity, the recorded server requests and settle(), which lets
 * pending work finish.
 */
package com.welviro.oetouch.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.ui.PromoListPage;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.push.PushNotificationService;
import com.welviro.sdk.push.PushPayload;

import org.codehaus.jackson.node.ArrayNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A token that comes before the session is kept and sent with the installation; push messages are
 * notified, each opening MainActivity's push command with its payload, which shows its page.
 */
public class PushNotifierTest extends AppHarness {

    @Test
    public void messagesAreNotifiedWithTheirPayload() throws Exception {
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        // This is called before startAsSalesperson, while there is no session yet, and the token
        // must still be kept.
        service.onNewToken("token-1");
        assertEquals("token-1", NovoSdk.getSessionManager().getPushRegistrationId());
        startAsSalesperson();
        // Advancing the main looper five seconds runs the delayed installation registration;
        // settle then lets its request be recorded.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        settle();
        ArrayNode installations = recorded("installations");
        // The newest installation request is read, because it is the one that must carry the token
        // kept before login.
        assertEquals("token-1", installations.get(installations.size() - 1).path("deviceToken").getTextValue());

        // Each pair is a message type and its alert text; all three messages also carry orderId
        // 1001.
        String[][] messages = {{"campaign", "Spring sale"}, {"order", "Order 1001 shipped"}, {"error", "Order 1002 failed"}};
        for (String[] m : messages) {
            Bundle data = new Bundle();
            data.putString("type", m[0]);
            data.putString("alert", m[1]);
            data.putString("orderId", "1001");
            service.onMessageReceived(new RemoteMessage(data));
        }

        // This is the page a tap should show for each message in turn; where it is null, the tap
        // is not followed here.
        Class<?>[] opens = {PromoListPage.class, null, PromoListPage.class};
        // There are three messages and three notifications, so no message replaced an earlier one.
        assertEquals(3, posted().size());
        for (int i = 0; i < 3; i++) {
            Notification n = posted(messages[i][1]);
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivityIntents.MainActivityCommand.HandlePushNotification, MainActivityIntents.getCommand(open));
            PushPayload payload = MainActivityIntents.getPushNotification(open);
            // matches treats the expected type as a regular expression; for these plain words it
            // amounts to an exact match.
            assertTrue(payload.getType().matches(messages[i][0]));
            assertEquals(messages[i][1], payload.getAlert());

            // A tap opens what it tells of (an order's detail: OrderDetailTest); an error's opens
            // the app as it was.
            if (opens[i] != null) {
                // The tap's intent is delivered to the running activity as a new intent between
                // pause and resume, as the system does for an activity already on top.
                main.pause().newIntent(open).resume();
                settle();
                assertEquals(opens[i], currentPage().getClass());
            }
        }

        // after a restart a new notifier posts beside the shown ones, and its tap carries its own
        // message
        Bundle later = new Bundle();
        later.putString("type", "campaign");
        later.putString("alert", "Summer sale");
        // A fresh PushNotifier posts this message instead of the service. A count of four shows it
        // did not overwrite one of the three already shown.
        new PushNotifier().onPushReceived(PushPayload.fromRemoteMessage(new RemoteMessage(later)), app);
        assertEquals(4, posted().size());
        // The right notification is found by its text, and the alert carried by its tap intent
        // must be this message's own alert.
        assertEquals("Summer sale", MainActivityIntents.getPushNotification(shadowOf(posted("Summer sale").contentIntent).getSavedIntent()).getAlert());
    }

    private List<Notification> posted() {
        // Returns every notification the shadowed NotificationManager currently shows.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The shown notification with the given text (their order follows their ids, not the posts). */
    private Notification posted(String text) {
        for (Notification n : posted()) {
            // The match is on EXTRA_TEXT; a notification without that extra would throw here
            // instead of being skipped.
            if (text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                return n;
            }
        }
        throw new AssertionError("no notification says " + text);
    }
}
