/*
 * Opens WebViewActivity with a File holding only a name and a url, and reads which URL its WebView
 * loaded. An mp3 loads a local audio page and starts playing once prepared. A pdf goes through the
 * Google Docs viewer, and an image url is loaded as is.
 */
package com.zallevik;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.zallevik.model.File;
import com.zallevik.util.Json;
import com.zallevik.view.setlists.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: open a file. */
public class WebViewTest extends AppTest {

    /**
     * Builds the File from JSON, runs the activity through setup, and returns the last URL the
     * WebView's shadow recorded.
     */
    private String open(String url) throws Exception {
        File file = Json.fromJson("{\"name\":\"f\",\"url\":\"" + url + "\"}", File.class);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(context, WebViewActivity.class).putExtra("file", file)).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.fileWebView)).getLastLoadedUrl();
    }

    @Test
    public void opensMp3DocumentOrOtherFile() throws Exception {
        String mp3 = "https://media.example/songs/1.mp3";
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 5000 ms, so the player
        // needs 5000 ms of looper time to become prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 5000));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of the player the activity creates. The one-slot array lets the
        // lambda set it.
        ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> player[0] = shadow);

        long before = SystemClock.uptimeMillis();
        assertEquals("file:///android_asset/html/audioIcon.html", open(mp3));
        // The screen shows without waiting for the stream, which plays once prepared.
        assertTrue(SystemClock.uptimeMillis() - before < 5000);
        assertEquals(DataSource.toDataSource(mp3), player[0].getDataSource());
        // Runs the main looper through the 5000 ms preparation delay, after which the player must
        // have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // The pdf url is URL-encoded into the viewer link, so ":" becomes %3A and each "/" becomes
        // %2F.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fmedia.example%2Fsheet.pdf",
                open("https://media.example/sheet.pdf"));
        assertEquals("https://media.example/photo.jpg", open("https://media.example/photo.jpg"));
    }
}
