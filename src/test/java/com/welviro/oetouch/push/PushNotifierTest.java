package com.welviro.oetouch.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.welviro.oetouch.ui.OETActivity;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.SessionManager;
import com.welviro.sdk.push.PushNotificationService;
import com.welviro.sdk.push.PushPayload;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Push messages are notified while logged in, each opening MainActivity with its payload; a token
 * that comes before the session is kept for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {

    @After
    public void logOut() {
        NovoUser.logOut();
    }

    @Test
    public void messagesAreNotifiedWithTheirPayload() {
        Application app = RuntimeEnvironment.getApplication();
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
        service.onNewToken("token-1");
        assertEquals("token-1", NovoSdk.getSessionManager().getPushRegistrationId());

        NovoUser user = new NovoUser();
        user.setUserId("u1");
        user.setUsername("jsmith");
        NovoUser.logOut();
        NovoSdk.getSessionManager().cacheObject(user);
        PushNotificationService.register(new PushNotifier(), Robolectric.buildActivity(OETActivity.class).create().get());

        String[][] messages = {{"campaign", "Spring sale"}, {"order", "Order 1001 shipped"}, {"error", "Order 1002 failed"}};
        for (String[] m : messages) {
            Bundle data = new Bundle();
            data.putString("type", m[0]);
            data.putString("alert", m[1]);
            data.putString("orderId", "1001");
            service.onMessageReceived(new RemoteMessage(data));
        }

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(3, posted.size());
        for (int i = 0; i < 3; i++) {
            Notification n = posted.get(i);
            assertEquals(messages[i][1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivityIntents.MainActivityCommand.HandlePushNotification, MainActivityIntents.getCommand(open));
            PushPayload payload = MainActivityIntents.getPushNotification(open);
            assertTrue(payload.getType().matches(messages[i][0]));
            assertEquals(messages[i][1], payload.getAlert());
        }
    }
}
