/*
 * Checks the Messages screen: it lists a band's messages with each sender's name and profile
 * picture, keeps send disabled while the box is empty, posts a typed message and clears the box,
 * and picks up a message added on the server through a later poll. startWithOlga() prepares a
 * second member with a 3x2 picture and one message, then waits for that picture to sync before
 * opening Messages. MessagesFragment.lastMessageId is checked after each step to follow the newest
 * id seen.
 */
package com.zallevik;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevik.model.Message;
import com.zallevik.service.files.FileSynchronizer;
import com.zallevik.view.main.MainActivity;
import com.zallevik.view.messages.MessagesFragment;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import bandserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {

    /**
     * Both are set by startWithOlga() and used by the test to read and add messages on the server.
     */
    private Map<String, Object> band;
    private Map<String, Object> olga;

    /** Logs in with a band that has a second member, Olga, who has a 3x2 profile picture on the server. */
    private MainActivity startWithOlga() throws IOException {
        logIn("The Band", "Nick");
        band = server.band(Store.bandsOf(server.member(email)).get(0));
        String olgaEmail = "o" + System.nanoTime() + "@band.example";
        olga = server.invite(band, "Olga", olgaEmail);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real PNG is written so the app can decode it; its width of 3 later tells it apart from
        // the placeholder.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        String path = "/profile/" + band.get("url") + "/" + olgaEmail + ".jpg";
        server.putFile("media.example", path, "https://media.example" + path, "image/jpeg", png.toByteArray());
        server.addMessage(band, olga, "Hello");
        MainActivity activity = startMain();
        waitUntil(() -> FileSynchronizer.getProfilePicBitmap(olgaEmail) != null);
        pick(activity, R.id.nav_view_left, R.id.nav_messages);
        return activity;
    }

    private static ListView list(MainActivity activity) {
        // Rows are read with getChildAt, so every read goes through laidOut first.
        return laidOut((ListView) activity.findViewById(R.id.messagesList));
    }

    @Test
    public void listsSendsAndPollsMessages() throws IOException {
        MainActivity activity = startWithOlga();
        waitUntil(() -> list(activity).getCount() == 1);
        View row = list(activity).getChildAt(0);
        assertEquals("Olga", text(row, R.id.messageMemberName));
        assertEquals("Hello", text(row, R.id.messageText));
        // Olga's 3x2 picture replaces the placeholder.
        waitUntil(() -> ((BitmapDrawable) ((ImageView) list(activity).getChildAt(0).findViewById(R.id.profileImageView))
                .getDrawable()).getBitmap().getWidth() == 3);
        // Rule: polls ask for messages after the newest id seen.
        assertEquals(((Message) list(activity).getItemAtPosition(0)).getId(), MessagesFragment.lastMessageId);

        // Mistake: an emptied box leaves send disabled.
        EditText box = activity.findViewById(R.id.messageBox);
        Button send = activity.findViewById(R.id.sendButton);
        assertFalse(send.isEnabled());
        box.setText("x");
        assertTrue(send.isEnabled());
        box.setText("");
        assertFalse(send.isEnabled());

        box.setText("Rehearsal at 8");
        send.performClick();
        // Advancing the main looper by 100 ms runs the work the send posted there before the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Waiting on box.isEnabled() as well as the count makes the checks below run with the box
        // usable again.
        waitUntil(() -> list(activity).getCount() == 2 && box.isEnabled());
        assertEquals("Rehearsal at 8", text(list(activity).getChildAt(1), R.id.messageText));
        assertEquals("", box.getText().toString());
        // Index 1 is the sent message, after Olga's "Hello".
        Map<String, Object> stored = server.messages(band, 0).get(1);
        assertEquals("Rehearsal at 8", stored.get("text"));
        assertEquals(email, stored.get("email"));
        assertEquals(stored.get("id"), MessagesFragment.lastMessageId);

        long next = (Long) server.addMessage(band, olga, "See you").get("id");
        // Ten seconds on the main looper clock lets a scheduled poll run; the new row and the
        // moved lastMessageId both come from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> list(activity).getCount() == 3);
        assertEquals("See you", ((Message) list(activity).getItemAtPosition(2)).getText());
        assertEquals(next, MessagesFragment.lastMessageId);
    }
}
