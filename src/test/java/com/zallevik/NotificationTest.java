/*
 * Checks how NotificationGenie turns an incoming push into a system notification: a payload
 * without a title posts nothing, and one with a title and a message posts a single notification
 * whose title and big text are those values. A tap on it opens LoginActivity with ACTION_MAIN, the
 * same start a launcher makes.
 */
package com.zallevik;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.zallevik.service.notification.firebase.NotificationGenie;
import com.zallevik.view.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: push notification. */
public class NotificationTest extends AppTest {

    @Test
    public void messageBecomesNotificationThatOpensTheApp() {
        // create() runs the service's onCreate, so onMessageReceived is called on a created
        // service.
        NotificationGenie genie = Robolectric.buildService(NotificationGenie.class).create().get();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        genie.onMessageReceived(new RemoteMessage("sender", Map.of("message", "no title")));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        genie.onMessageReceived(new RemoteMessage("sender", Map.of("title", "Gig tonight", "message", "Be there at 8")));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Gig tonight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Be there at 8", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // getSavedIntent() reads the intent inside the PendingIntent, which is what a tap on the
        // notification would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, opens.getAction());
    }
}
