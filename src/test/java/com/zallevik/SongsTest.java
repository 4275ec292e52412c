/*
 * Drives the songs screen from start to end against the test server. A logged-in band starts with
 * one song, and the grid must show it. An empty name is refused and a second song is added. An mp3
 * picked through a content URI is uploaded and its bytes are checked on the server. The second
 * song is deleted through the confirm dialog. After the member stops being an early adopter, the
 * upload button stays hidden. The asserts on songs read the band map fetched at the start.
 */
package com.zallevik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zallevik.service.files.FileSynchronizer;
import com.zallevik.service.profile.ProfileService;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SongsTest extends AppTest {

    @Test
    public void addsUploadsAndDeletesSongs() throws Exception {
        logIn("Songs Band", "Nick");
        Map<String, Object> band = server.currentBand(server.member(email), null);
        long first = (Long) server.addSong(band, "First Song").get("id");
        // The server key is host plus this path. For a band url "b" and song id 7 the path is
        // "/com.zallevik.songs/b/7.mp3", so file becomes
        // "s3-eu-west-1.amazonaws.com/com.zallevik.songs/b/7.mp3".
        String path = "/com.zallevik.songs/" + band.get("url") + "/" + first + ".mp3";
        String file = "s3-eu-west-1.amazonaws.com" + path;
        // A file the server lists but cannot give: the song keeps no file.
        server.putFile("s3-eu-west-1.amazonaws.com", path, "https://media.example/gone.mp3", "audio/mpeg", new byte[]{1});
        List<Map<String, Object>> songs = (List<Map<String, Object>>) band.get("songs");
        MainActivity activity = startMain();
        pick(activity, R.id.nav_view_left, R.id.nav_songs);
        GridView grid = activity.findViewById(R.id.gridview);
        // The adapter is checked for null first because the songs load after the screen opens, so
        // the grid can have no adapter yet.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals("First Song", ((TextView) item(grid, 0).findViewById(R.id.songTitle)).getText().toString());

        EditText name = activity.findViewById(R.id.newSongName);
        // With the field empty, the click only flags the field with an error, and the count still
        // waits at one.
        activity.findViewById(R.id.addSongButton).performClick();
        assertNotNull(name.getError());
        name.setText("Second Song");
        activity.findViewById(R.id.addSongButton).performClick();
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        // Index 1, because the new song comes after the first one in the band's list.
        assertEquals("Second Song", songs.get(1).get("name"));

        // upload an mp3 for the first song: it is synced and its icon turns opaque
        new FileSynchronizer().syncAllFiles(context);
        // The sync could not fetch the listed file, so the first song's icon is still dimmed to
        // 0.3.
        assertEquals(0.3f, item(grid, 0).findViewById(R.id.item_song_icon).getAlpha(), 0.01f);
        // A long click on position 0 selects the first song and must bring up the upload button.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadSongFileButton).getVisibility());
        activity.findViewById(R.id.uploadSongFileButton).performClick();
        // The upload button starts a file picker. The test takes that Intent so it can answer it
        // as the picker would.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        Uri uri = Uri.parse("content://media/song.mp3");
        byte[] mp3 = {1, 2, 3, 4};
        // Makes the content resolver hand out these four bytes for the picked URI.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(mp3));
        // Delivers RESULT_OK with the URI as the chosen file, which starts the upload.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The upload runs off the test thread, so the test waits until the server holds four bytes
        // before comparing them.
        waitUntil(() -> ((byte[]) server.file(file).get("bytes")).length == mp3.length);
        assertArrayEquals(mp3, (byte[]) server.file(file).get("bytes"));
        waitUntil(() -> item(grid, 0).findViewById(R.id.item_song_icon).getAlpha() == 1.0f);

        // Position 1 is the second song. Delete asks for confirmation, and the positive button
        // gives it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 0);
        activity.findViewById(R.id.deleteSongButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals(1, songs.size());
        // The survivor must be the first song, matched by the id the server gave it.
        assertEquals(first, songs.get(0).get("id"));

        // A member who is not an early adopter sees no upload button, even after a delete.
        server.member(email).put("earlyAdopter", false);
        // Called after the flag change and before the screen is opened again, so the new value can
        // reach the songs screen.
        ProfileService.init();
        pick(activity, R.id.nav_view_left, R.id.nav_songs);
        // The grid is looked up again instead of reusing grid, since the songs screen is opened
        // anew.
        GridView again = activity.findViewById(R.id.gridview);
        waitUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() == 1);
        again.getOnItemLongClickListener().onItemLongClick(again, null, 0, 0);
        activity.findViewById(R.id.deleteSongButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> again.getAdapter().getCount() == 0);
        // The last song is gone, and the member is no longer an early adopter, so the upload
        // button must stay GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.uploadSongFileButton).getVisibility());
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so the asserts see the adapter's
     * current data and not a row already drawn on screen.
     */
    private static View item(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }
}
