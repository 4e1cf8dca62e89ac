/*
 * Implements the SDK push handler. onFirstMessage registers a high-importance notification channel
 * on Android 8.0 and later. onPushReceived turns each payload into a notification posted on that
 * same channel id, but only while a user is logged in. The channel id string appears in both
 * methods, so the two literals must stay equal. Each notification takes a fresh value from nextId,
 * used both as the PendingIntent request code and as the notification id.
 */
package com.welviro.oetouch.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.push.PushHandler;
import com.welviro.sdk.push.PushPayload;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds and presents notifications for received push messages.
 */
public class PushNotifier implements PushHandler {

    /**
     * Per-instance counter seeded from the clock and never persisted. Each notification gets a new id, so
     * earlier ones are not replaced.
     */
    private AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    @Override
    public void onFirstMessage(Context context) {
        //
        // Notification channels are new to 8.0, so if the SDKVersion is less than 8, then don't bother setting
        // anything up
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources resources = context.getResources();
            String channelName = resources.getString(R.string.push_channel_title);
            // Must match the id passed to the builder in onPushReceived; on 8.0+ a notification
            // posted to a channel that was never created is not shown.
            String channelId = "NOVO.PUSH.CHANNEL";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel.
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onPushReceived(PushPayload payload, Context context) {

        //
        // If the user is not logged in, just don't do anything
        //
        if (!NovoUser.isLoggedIn()) {
            return;
        }

        // Using the id as the request code keeps each PendingIntent distinct; with a shared code,
        // FLAG_UPDATE_CURRENT would replace the extras of earlier notifications with the latest
        // payload.
        int id = nextId.getAndIncrement();
        Intent launchIntent = MainActivityIntents.buildPushNotificationIntent(payload, context);

        Resources res = context.getResources();
        final String appName = res.getString(R.string.app_name);

        // The title string is formatted with the app name as its argument.
        final String notificationTitle = res.getString(R.string.notification_title, appName);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(notificationTitle);
        // The expanded view shows the full alert, while setContentText supplies the collapsed
        // one-line text.
        bigTextStyle.bigText(payload.getAlert());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
            "NOVO.PUSH.CHANNEL");

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(notificationTitle);
        notificationBuilder.setContentText(payload.getAlert());
        notificationBuilder.setStyle(bigTextStyle);

        //
        // PendingIntent wrapping the Intent that will be launched
        //
        PendingIntent contentIntent = PendingIntent.getActivity(
            context, id, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_ONE_SHOT lets the intent fire once, and setAutoCancel removes the notification when
        // it is tapped.
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        // Before 8.0 there is no channel importance, so this priority is what requests heads-up
        // display there.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = notificationBuilder.build();
        NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
        mgr.notify(id, notification);
    }
}
