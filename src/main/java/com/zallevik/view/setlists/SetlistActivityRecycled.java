/*
 * Shows one setlist as a list whose rows can be dragged to reorder or swiped to delete, and lets
 * the user pick songs from a grid in a sliding drawer to add to it. The setlist id comes in as an
 * intent extra and is read first, because every later step looks the setlist up by it. The entry
 * list fetched then is the same object the recycler adapter holds, and the add task grows it in
 * place. Picked song ids collect until Save runs a background task that adds each one through
 * SetlistService, shows a spinner meanwhile and refreshes the list afterwards. The two drawers are
 * static so the adapter can toggle them when a row starts playback.
 */
package com.zallevik.view.setlists;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevik.R;
import com.zallevik.model.SetlistEntry;
import com.zallevik.model.Song;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.service.setlists.SetlistService;
import com.zallevik.service.songs.SongService;
import com.zallevik.util.Alerts;
import com.zallevik.util.AudioPlayer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SetlistActivityRecycled extends AppCompatActivity {

    /**
     * Id taken from the launching intent's "setlistId" extra; every SetlistService lookup in this
     * class uses it.
     */
    private long setlistId;

    /**
     * Same list object the recycler adapter holds, so entries appended by AddSongsTask appear
     * after notifyDataSetChanged with no copying.
     */
    private List<SetlistEntry> entries;

    /** Components **/
    private TextView setlistTitle;

    /** Song selector **/
    private ListView songListView;

    /**
     * Grid in the song drawer listing every song from SongService; tapping a cell toggles that
     * song in selectedSongs.
     */
    private GridView songSelectGrid;
    private SongPickAdapter songPickAdapter;

    private Button saveSongsButton;
    private Button cancelAddSongsButton;

    /**
     * Holds the Cancel and Save buttons; it is hidden while the add task runs and the progress
     * view takes its place.
     */
    private View cancelOrAddSongs;
    private View addSetlistEntryProgressView;

    private ImageButton playerPlayButton;
    private ImageButton playerNextButton;
    private ImageButton playerPrevButton;

    private Animation bounceAnimation;

    private SetlistEntry selectedSetlistEntry;
    /**
     * Ids of songs picked for adding. The LinkedHashSet keeps tap order, so songs are added in the
     * order chosen, and it ignores a repeat add of the same id.
     */
    private Set<Long> selectedSongs = new LinkedHashSet<>();

    /**
     * Static so SetlistRecyclerViewAdapter can reach both drawers without a reference to the
     * activity; onCreate reassigns them each time.
     */
    static SlidingDrawer songDrawer;
    static SlidingDrawer playerDrawer;

    private SetlistRecyclerViewAdapter setlistRecyclerViewAdapter;

    /**
     * Order matters here. The setlist id must be read before inflateViews loads the entries and
     * initialiseFields reads the title, and playerDrawer must be set before initRecyclerView,
     * because the adapter's constructor finds the play button inside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setlist_recycled);

        pullIncomingData();
        inflateViews();
        initialiseFields();
        setupActionBar();

        setupSongPickerAdapter();

        playerDrawer = findViewById(R.id.playerDrawer);

        initRecyclerView();

        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_animation);

    }

    /**
     * Tapping a cell flips the song's membership in selectedSongs, brightens or dims its icon, and
     * enables Save only while at least one song is picked.
     */
    private void setupSongPickerAdapter() {
        songPickAdapter = new SongPickAdapter(getApplicationContext(), 0, SongService.getSongs());
        songSelectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView img = view.findViewById(R.id.item_song_icon);
                // Resolves the song by grid position from a fresh SongService.getSongs() call, so
                // it relies on that list having the same order as the one the adapter was built
                // with.
                Song song = SongService.getSongs().get(position);
                if (selectedSongs.contains(song.getId())) {
                    selectedSongs.remove(song.getId());
                    img.setAlpha(0.4f); // Sets to Disabled Opacity
                } else {
                    selectedSongs.add(song.getId());
                    img.setAlpha(1.0f); // Sets to Enabled Opacity
                }
                // Example: picking one song and then tapping it again leaves the set empty, so
                // Save is disabled and drawn at half opacity.
                boolean enabled = selectedSongs.size() > 0;
                saveSongsButton.setEnabled(enabled);
                float alpha = enabled ? 1.0f : 0.5f;
                saveSongsButton.setAlpha(alpha);
                img.startAnimation(bounceAnimation);
            }
        });
        songSelectGrid.setAdapter(songPickAdapter);
    }

    /**
     * Expects a "setlistId" extra holding a Long; the cast and unboxing throw if the extras bundle
     * or the key is absent.
     */
    private void pullIncomingData() {
        Bundle extras = getIntent().getExtras();
        setlistId = (Long) extras.get("setlistId");
    }

    private void inflateViews() {
        // Keeps the setlist's own entry list rather than making a copy, so the adapter and the add
        // task share it.
        entries = SetlistService.getSetlistById(setlistId).getEntries();
        setlistTitle = findViewById(R.id.setlist_title);
        songSelectGrid = findViewById(R.id.setlist_grid);
        songDrawer = findViewById(R.id.song_drawer);
        cancelOrAddSongs = findViewById(R.id.cancel_or_add_songs);
        saveSongsButton = findViewById(R.id.save_songs_button);
        saveSongsButton.setOnClickListener((v) -> handleSaveSongsButtonClick());
        cancelAddSongsButton = findViewById(R.id.cancel_add_songs_button);
        cancelAddSongsButton.setOnClickListener((v) -> handleCancelAddSongsButtonClick());
        addSetlistEntryProgressView = findViewById(R.id.add_setlist_entry_progress_view);

        // Player Controls
        playerPrevButton = findViewById(R.id.prev_button);
        playerPlayButton = findViewById(R.id.play_button);
        playerNextButton = findViewById(R.id.next_button);
        // The play button only stops playback. If audio is playing, the tap stops it, resets the
        // icon, closes the player drawer and shows the song drawer again; otherwise it does
        // nothing. A row tap in the adapter is what starts playback.
        playerPlayButton.setOnClickListener(view -> {
            if (AudioPlayer.isPlaying()) {
                AudioPlayer.stop();
                playerPlayButton.setImageResource(R.drawable.player_play_button);
                playerDrawer.animateClose();
                songDrawer.setVisibility(View.VISIBLE);
            }

        });
    }

    private void handleSaveSongsButtonClick() {
        // Runs the adds in an AsyncTask so the service calls stay off the UI thread.
        new AddSongsTask(this).execute();
    }

    private void handleCancelAddSongsButtonClick() {
        closeDrawerAndClearSelectedSongs();
    }

    /**
     * Resets the selection after a cancel or a successful save; notifyDataSetChanged makes the
     * grid redraw every icon at the unselected opacity.
     */
    private void closeDrawerAndClearSelectedSongs() {
        songDrawer.animateClose();
        selectedSongs.clear();
        songPickAdapter.notifyDataSetChanged();
        saveSongsButton.setEnabled(false);
        saveSongsButton.setAlpha(0.5f);
    }

    /**
     * The title is shown in the setlist_title view instead, so the bar title is blanked while the
     * Up arrow is kept for onOptionsItemSelected.
     */
    private void setupActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    /**
     * Swaps the picker controls and grid for the progress view when show is true, and back when it
     * is false, fading over the platform's short animation time. Visibility is set both before
     * each fade and when it ends, so each view finishes in the matching state.
     */
    public void showAddSongsProgressSpinner(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        cancelOrAddSongs.setVisibility(show ? View.GONE : View.VISIBLE);
        cancelOrAddSongs.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelOrAddSongs.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        songSelectGrid.setVisibility(show ? View.GONE : View.VISIBLE);
        songSelectGrid.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                songSelectGrid.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        addSetlistEntryProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        addSetlistEntryProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                addSetlistEntryProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }


    private void initialiseFields() {
        setlistTitle.setText(SetlistService.getSetlistById(setlistId).getTitle());
    }

    /**
     * Drags and swipes go through SetlistItemTouchHelperCallback into the adapter. The adapter
     * also gets the helper so its reorder handle can start drags directly, since long-press
     * dragging is turned off.
     */
    private void initRecyclerView() {
        RecyclerView rv = findViewById(R.id.setlistRecyclerView);
        setlistRecyclerViewAdapter = new SetlistRecyclerViewAdapter(entries, this);
        rv.setAdapter(setlistRecyclerViewAdapter);
        rv.setLayoutManager(new LinearLayoutManager(this));


        ItemTouchHelper.Callback touchHelperCallback = new SetlistItemTouchHelperCallback(setlistRecyclerViewAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchHelperCallback);
        setlistRecyclerViewAdapter.setTouchHelper(touchHelper);

        touchHelper.attachToRecyclerView(rv);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow simply closes this activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Grid cells show a song's name, with its icon at full opacity when selected and 0.3
     * otherwise; the selection itself lives in the activity's selectedSongs.
     */
    private class SongPickAdapter extends ArrayAdapter<Song> {

        public SongPickAdapter(Context context, int resource, List<Song> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and alpha is set on every bind, so a reused cell never
            // keeps the previous song's highlight.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.grid_item_song, null);
            }
            Song song = getItem(position);
            ImageView img = convertView.findViewById(R.id.item_song_icon);
            TextView songTitle = convertView.findViewById(R.id.songTitle);
            songTitle.setText(song.getName());
            if (selectedSongs.contains(song.getId())) { //Highlighted when selected for adding
                img.setAlpha(1.0f);
            } else {
                img.setAlpha(0.3f);
            }
            return convertView;
        }

    }

    /**
     * Adds every selected song on a background thread and appends each new entry to the shared
     * list; returns null on success or the ServiceException message.
     */
    public class AddSongsTask extends AsyncTask<Void, Void, String> {

        private Context context;

        public AddSongsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showAddSongsProgressSpinner(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            SetlistEntry setlistEntry;
            String result;
            try {
                // If one add throws, the loop stops there: songs added before it stay in the
                // setlist and in entries, and later ones are not tried.
                for (Long songId : selectedSongs) {
                    setlistEntry = SetlistService.addSetlistEntry(setlistId, songId);
                    entries.add(setlistEntry);
                }

                result = null;
            } catch (ServiceException se) {
                AnalyticsService.exception(se);
                result = se.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String error) {
            showAddSongsProgressSpinner(false);
            setlistRecyclerViewAdapter.notifyDataSetChanged();
            if (TextUtils.isEmpty(error)) {
                closeDrawerAndClearSelectedSongs();
            } else {
                Alerts.ok("Oh no", error, context);
            }
        }

        @Override
        protected void onCancelled() {
            // Restores the picker controls if the task is cancelled before it finishes.
            showAddSongsProgressSpinner(false);
        }
    }

    /**
     * Lets the touch callback report a drag between two adapter positions, or a swipe at one
     * position, without depending on a concrete adapter class.
     */
    public interface ActionCompletionContract {
        void onViewMoved(int oldPosition, int newPosition);

        void onViewSwiped(int position);
    }

    public class SetlistItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private ActionCompletionContract adapter;

        public SetlistItemTouchHelperCallback(ActionCompletionContract adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            int flags = makeMovementFlags(dragFlags, swipeFlags);
            return flags;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            adapter.onViewMoved(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            adapter.onViewSwiped(viewHolder.getAdapterPosition());
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                final float alpha = 1 - Math.abs(dX)/(float) recyclerView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }
    }

}
