/*
 * Checks the screen for one setlist: it lists the entries in order, adds a song chosen in the
 * drawer, removes rows by swipe, reorders them by drag and plays a synced song. The band gets
 * songs A to D and a setlist "Gig" with A, B and D, and only Song A has an audio file on the
 * server; the test waits for that file to sync before opening the screen. rows() reads names by
 * binding fresh view holders, so it does not depend on what the RecyclerView has laid out, and
 * serverRows() reads the same setlist from the server fixture.
 */
package com.zallevik;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallevik.service.files.FileSynchronizer;
import com.zallevik.util.AudioPlayer;
import com.zallevik.view.setlists.SetlistActivityRecycled;
import com.zallevik.view.setlists.SetlistRecyclerViewAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SetlistTest extends AppTest {

    /**
     * Set in the test once the activity exists, then used by row() and rows().
     */
    private SetlistRecyclerViewAdapter adapter;
    private RecyclerView list;

    @Test
    public void addsRemovesReordersAndPlaysEntries() {
        logIn("Setlist Band", "Nick");
        Map<String, Object> band = server.currentBand(server.member(email), null);
        long a = (Long) server.addSong(band, "Song A").get("id");
        long b = (Long) server.addSong(band, "Song B").get("id");
        server.addSong(band, "Song C");
        long d = (Long) server.addSong(band, "Song D").get("id");
        long setlistId = (Long) server.addSetlist(band, "Gig").get("id");
        server.addEntry(band, setlistId, a);
        server.addEntry(band, setlistId, b);
        server.addEntry(band, setlistId, d);
        server.putFile("s3-eu-west-1.amazonaws.com", "/com.zallevik.songs/" + band.get("url") + "/" + a + ".mp3",
                "https://s3-eu-west-1.amazonaws.com/com.zallevik.songs/" + band.get("url") + "/" + a + ".mp3",
                "audio/mp3", new byte[]{1, 2, 3});
        startMain();
        // startMain() starts the sync that puts Song A's file on the device.
        waitUntil(() -> FileSynchronizer.getSongFilePath(a) != null);

        SetlistActivityRecycled activity = Robolectric.buildActivity(SetlistActivityRecycled.class,
                new Intent(context, SetlistActivityRecycled.class).putExtra("setlistId", setlistId)).setup().get();
        assertEquals("Gig", ((TextView) activity.findViewById(R.id.setlist_title)).getText().toString());
        list = activity.findViewById(R.id.setlistRecyclerView);
        adapter = (SetlistRecyclerViewAdapter) list.getAdapter();
        assertEquals("[Song A, Song B, Song D]", rows().toString());

        // pick Song C in the drawer and save
        GridView songs = activity.findViewById(R.id.setlist_grid);
        // Position 2 of the songs grid is Song C, as the row order after the save shows.
        songs.performItemClick(songs.getAdapter().getView(2, null, songs), 2, 0);
        activity.findViewById(R.id.save_songs_button).performClick();
        waitUntil(() -> adapter.getItemCount() == 4);
        assertEquals("[Song A, Song B, Song D, Song C]", rows().toString());
        assertEquals("[Song A, Song B, Song D, Song C]", serverRows(band, setlistId).toString());

        // swipe Song B and Song D away, the second before the first is deleted
        adapter.onViewSwiped(1);
        adapter.onViewSwiped(2);
        waitUntil(() -> adapter.getItemCount() == 2);
        assertEquals("[Song A, Song C]", rows().toString());
        assertEquals("[Song A, Song C]", serverRows(band, setlistId).toString());

        // drag Song C above Song A
        laidOut(list);
        adapter.onViewMoved(1, 0);
        // The local order changes at once with no wait, while the server order is waited for
        // below.
        assertEquals("[Song C, Song A]", rows().toString());
        waitUntil(() -> serverRows(band, setlistId).toString().equals("[Song C, Song A]"));

        // tap Song A's row, bound before the drag (it has a synced file), to play it, then stop
        // it with the play button
        String path = FileSynchronizer.getSongFilePath(a);
        // MediaInfo(60000, 0) gives the shadow player a 60-second track with no preparation delay
        // for Song A's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row is found by its text, since the drag changed the positions.
            if (text(list.getChildAt(i), R.id.song_name).equals("Song A")) {
                list.getChildAt(i).performClick();
            }
        }
        assertTrue(AudioPlayer.isPlaying());
        activity.findViewById(R.id.play_button).performClick();
        assertFalse(AudioPlayer.isPlaying());
    }

    /**
     * Each call inflates and binds a new holder at the given position instead of using a laid-out
     * child.
     */
    private SetlistRecyclerViewAdapter.SetlistViewHolder row(int position) {
        SetlistRecyclerViewAdapter.SetlistViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(((TextView) row(i).itemView.findViewById(R.id.song_name)).getText().toString());
        }
        return names;
    }

    private static List<Object> serverRows(Map<String, Object> band, long setlistId) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> setlist : (List<Map<String, Object>>) band.get("setlists")) {
            // equals works here because the stored ids are Long, as the casts above show, matching
            // the boxed setlistId.
            if (setlist.get("id").equals(setlistId)) {
                for (Map<String, Object> entry : (List<Map<String, Object>>) setlist.get("entries")) {
                    names.add(entry.get("songName"));
                }
            }
        }
        return names;
    }
}
