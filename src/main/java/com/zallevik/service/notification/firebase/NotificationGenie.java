/*
 * Turns incoming Firebase data messages into a system notification. onMessageReceived hands each
 * message to sendNotification, which drops it unless the data map holds both a title and a message
 * key. It then builds a notification that opens LoginActivity, shows the message as expanded text
 * with the title, and posts it on channel 234. On Android O and later it creates that channel
 * first.
 */
package com.zallevik.service.notification.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zallevik.R;
import com.zallevik.view.LoginActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationGenie extends FirebaseMessagingService {
    private static final String TAG = "Firebase_MSG";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage);
        // Logging runs after sendNotification, so the sender is logged even when the message was
        // dropped.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
    }

    private void sendNotification(RemoteMessage remoteMessage) {

        if (remoteMessage == null || remoteMessage.getData() == null) {
            Log.d(TAG, "Remote message was null");
            return;
        }

        if (remoteMessage.getData().get("title") == null || remoteMessage.getData().get("message") == null) {
            Log.d(TAG, "Remote message didn't have title and or message.");
            return;
        }

        // With FLAG_ACTIVITY_CLEAR_TOP, a LoginActivity already in the task is brought to the top
        // and the activities above it are closed, instead of another copy being stacked.
        Intent intent = new Intent(this, LoginActivity.class).setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.appicon);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(remoteMessage.getData().get("message"));
        bigTextStyle.setSummaryText(remoteMessage.getData().get("title"));

        // The channel id 234 must match the NotificationChannel created below, since on Android O
        // and later a notification is shown only on an existing channel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.appicon)
                .setLargeIcon(largeIcon)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setChannelId("234");

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On Android O and later the channel's own vibration settings take over from this
            // builder value.
            notificationBuilder.setVibrate(new long[0]);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Create the Notification Channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not replace it, so this can run on
            // every message. After the first creation, the system keeps the channel's importance,
            // light and vibration settings.
            NotificationChannel channel = new NotificationChannel("234",
                    "Band Mule Channel",
                    NotificationManager.IMPORTANCE_MAX);
            // Configure the notification channel.
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Durations in milliseconds that alternate between off and on, starting with a 100 ms
            // wait before the first buzz.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }

        // The notification id is always 0, so each new message replaces the previous notification
        // instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
