/*
 * Shows the band's songs in a grid and lets the member add a song, delete one, or attach an audio
 * file to one, each through a background task. onCreateView binds the views and starts a remote
 * fetch. Each add, delete or upload that succeeds starts another fetch, and the end of every fetch
 * rebuilds the grid adapter from SongService.getSongs(). A long press stores the song that the
 * delete drawer's delete and upload buttons act on in selectedSong. While a task runs, the add and
 * delete drawers swap their buttons for a progress view, and a failure in the background comes
 * back as a message string that is shown in an alert on the main thread.
 */
package com.zallevik.view.songs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zallevik.R;
import com.zallevik.model.Song;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.band.BandService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.service.files.FileSynchronizer;
import com.zallevik.service.profile.ProfileService;
import com.zallevik.service.songs.SongService;
import com.zallevik.util.Alerts;
import com.zallevik.util.Keyboard;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class SongLibraryFragment extends Fragment {
    private View view;
    private GridView gridview;
    private SongsAdapter songsAdapter;
    private Button addSongButton;
    private Button cancelDeleteSongButton;
    private Button cancelAddSongButton;
    private Button deleteSongButton;
    private Button uploadSongFileButton;
    private EditText newSongName;
    /**
     * Set by a long press on the grid. It is read when the delete is confirmed and when each
     * upload task is built, so later presses do not change a task already created.
     */
    private Song selectedSong;

    private SlidingDrawer addSongDrawer;
    private SlidingDrawer deleteSongDrawer;
    private Typeface fontAwesome;
    private View addSongProgressView;
    private View deleteSongProgressView;
    private BandService bandService = new BandService();
    private ProfileService profileService = new ProfileService();
    /**
     * Request code that ties the chooser opened by the upload button to the result handled in
     * onActivityResult.
     */
    private static int ACTIVITY_CHOOSE_FILE = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");

        view = inflater.inflate(R.layout.fragment_songs, container, false);

        gridview = view.findViewById(R.id.gridview);

        // The listener reads addSongDrawer, deleteSongDrawer and songsAdapter only when a press
        // happens, and by then the lines below have assigned them.
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                // Hides the keyboard and closes the add drawer so it is not left open next to the
                // delete drawer that opens below.
                Keyboard.hideKeyboard(getActivity());

                if (addSongDrawer.isOpened()) {
                    addSongDrawer.animateClose();
                }

                deleteSongDrawer.animateOpen();

                // The position indexes the adapter currently attached, so the stored Song is the
                // one drawn in the pressed cell.
                selectedSong = songsAdapter.getItem(position);

                // Returning true consumes the long press, so no ordinary item click is reported
                // for it.
                return true;
            }
        });

        deleteSongDrawer = view.findViewById(R.id.deleteSongDrawer);
        addSongDrawer = view.findViewById(R.id.addSongDrawer);

        uploadSongFileButton = view.findViewById(R.id.uploadSongFileButton);

        uploadSongFileButton.setOnClickListener(v -> handleUploadSongFileButtonClick());

        deleteSongButton = view.findViewById(R.id.deleteSongButton);

        deleteSongButton.setOnClickListener(v -> handleDeleteSongButtonClick());

        cancelDeleteSongButton = view.findViewById(R.id.cancelDeleteSongButton);

        cancelDeleteSongButton.setOnClickListener(v -> deleteSongDrawer.animateClose());

        deleteSongProgressView = view.findViewById(R.id.deleteSongProgressView);

        newSongName = view.findViewById(R.id.newSongName);

        addSongButton = view.findViewById(R.id.addSongButton);

        addSongButton.setOnClickListener(v -> handleAddSongButtonClick());

        cancelAddSongButton = view.findViewById(R.id.cancelAddSongButton);

        cancelAddSongButton.setOnClickListener(v -> handleCancelAddSongButtonClick());

        addSongProgressView = view.findViewById(R.id.addSongProgressView);

        // Fills the grid from whatever list SongService already holds, so something shows before
        // the remote fetch below completes; a null list leaves the grid empty.
        setupAdapter();

        // A member who is not an early adopter gets no upload button, and the delete drawer is
        // shortened to fit the buttons that remain.
        if (!ProfileService.getCurrentMember().isEarlyAdopter()) {
            hideUploadFeature();
        }

        // Started only after every view is bound, because its completion calls setupAdapter, which
        // uses the grid.
        new FetchSongsTask(getActivity()).execute();

        AnalyticsService.log(AnalyticsService.Message.VIEW_SONGS);

        return view;
    }

    private void hideUploadFeature() {
        ViewGroup.LayoutParams params = deleteSongDrawer.getLayoutParams();
        // 180 dp is converted at the screen density; at density 2.0 it becomes 360 pixels.
        params.height = dpToPixels(getContext(), 180);
        deleteSongDrawer.setLayoutParams(params);
        uploadSongFileButton.setVisibility(View.GONE);
    }

    private int dpToPixels(Context context, int dps) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dp at density 1.5
        // gives 4.5, plus 0.5 is 5.0, which casts to 5; 180 dp at 1.5 gives 270.5, which casts to
        // 270.
        return (int) (dps * density + 0.5f);
    }

    private void handleAddSongButtonClick() {
        // Clears any error left from an earlier attempt, so only the current check can show one.
        newSongName.setError(null);

        String name = newSongName.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only an empty name is refused; a name made only of spaces passes this check.
        if (TextUtils.isEmpty(name)) {
            newSongName.setError("Please enter a valid song name");
            focusView = newSongName;
            cancel = true;
        }

        // On a refusal, focus moves to the field that shows the error. Otherwise the form is
        // replaced by the spinner and the task sends the name.
        if (cancel) {
            focusView.requestFocus();
        } else {
            showAddSongProgressSpinner(true);
            new AddSongTask(name).execute();
        }
    }

    private void handleCancelAddSongButtonClick() {
        Keyboard.hideKeyboard(getActivity());
        addSongDrawer.animateClose();
        // Clearing the text means the drawer opens with an empty name next time.
        newSongName.getText().clear();
    }

    /**
     * Calls getSongsRemote in the background, then rebuilds the grid on the main thread. A null
     * result means success, and any other string is an error message to show.
     */
    private class FetchSongsTask extends AsyncTask<Void, Void, String> {
        private Context mContext;

        public FetchSongsTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                SongService.getSongsRemote();
                return null;
            } catch (ServiceException ex) {

                AnalyticsService.exception(ex);

                // We return the message for display in post execute.
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String message) {

            // An empty or null message means getSongsRemote returned without throwing.
            if (TextUtils.isEmpty(message)) {
                setupAdapter();
            } else {
                Alerts.ok("Oh no", message, getActivity());
            }
        }
    }

    private void setupAdapter() {

        // Returns when the fragment has lost its activity or onCreateView has not yet set the
        // view, because the adapter needs both.
        if (getActivity() == null || view == null) {
            return;
        }

        // A new adapter over the current list replaces the old one, so every cell is redrawn after
        // each fetch.
        if (SongService.getSongs() != null) {
            songsAdapter = new SongsAdapter(SongService.getSongs());
            gridview.setAdapter(songsAdapter);
        } else {
            gridview.setAdapter(null);
        }
    }

    /**
     * True hides the name field and both buttons and shows the progress view; false does the
     * reverse. Visibility is set at once and again when each fade ends, so every view settles in
     * the requested state after its fade.
     */
    public void showAddSongProgressSpinner(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        newSongName.setVisibility(show ? View.GONE : View.VISIBLE);
        newSongName.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                newSongName.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        cancelAddSongButton.setVisibility(show ? View.GONE : View.VISIBLE);
        cancelAddSongButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelAddSongButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        addSongButton.setVisibility(show ? View.GONE : View.VISIBLE);
        addSongButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                addSongButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        addSongProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        addSongProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                addSongProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Sends one new song name to SongService off the main thread. On success it refetches the list
     * and resets the add drawer; on failure it alerts and keeps the typed name for another try.
     */
    public class AddSongTask extends AsyncTask<Void, Void, String> {

        private final String name;

        AddSongTask(String name) {
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            showAddSongProgressSpinner(true);
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                SongService.addSong(name);
                return null;
            } catch (ServiceException ex) {

                AnalyticsService.exception(ex);

                // We return the message for display in post execute.
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String message) {
            // A fragment no longer attached has no screen to show the result on.
            if (getActivity() == null) {
                return;
            }
            // The spinner is hidden before either outcome is handled, so the form comes back
            // whether the add worked or not.
            showAddSongProgressSpinner(false);

            if (TextUtils.isEmpty(message)) {

                // The new song reaches the grid only through this fresh fetch; nothing is inserted
                // locally.
                new FetchSongsTask(getActivity()).execute();
                Keyboard.hideKeyboard(getActivity());

                addSongDrawer.animateClose();

                newSongName.getText().clear();

            } else {
                Alerts.ok("Oh no", message, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the form is restored here instead.
            showAddSongProgressSpinner(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the file chooser starts an upload; other results do nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == ACTIVITY_CHOOSE_FILE) {
                    Uri uri = data.getData();
                    InputStream stream = null;
                    try {
                        Context context = getActivity().getApplicationContext();
                        ContentResolver resolver = context.getContentResolver();
                        // The stream is opened on the main thread and handed to the upload task,
                        // which reads it in the background.
                        stream = resolver.openInputStream(uri);
                        new UploadSongFileTask(stream).execute();
                    } catch (FileNotFoundException e) {
                        AnalyticsService.exception(e);
                        e.printStackTrace();
                        Alerts.ok("Oh no", "The chosen file could not be opened.", getActivity());
                    }
                }

                break;
        }
    }

    /**
     * Queries the DATA column for the URI and returns the value from the first row, or null when
     * the resolver returns no cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Context context = getActivity().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(contentUri, proj, null, null, null);

        if (cursor == null) {
            return null;
        } else {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
    }

    /**
     * Uploads the chosen MP3 for selectedSong to a per-band, per-song object key and syncs the
     * files, then refreshes the list so the grid reflects the new file.
     */
    public class UploadSongFileTask extends AsyncTask<Void, Void, String> {

        private InputStream inputStream;
        // The song chosen when the file was picked, whatever is long-pressed during the upload.
        private final Song song = selectedSong;

        public UploadSongFileTask(InputStream stream) {
            inputStream = stream;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showDeleteSongProgressSpinner(true);
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                // The target is built from the band's URL and the song id, so uploads for the same
                // song of the same band always use the same key.
                String bucket = String.format("https://s3-eu-west-1.amazonaws.com/com.zallevik.songs/%s/%s.mp3", BandService.getBandInfo().getUrl(), song.getId());

                ProfileService.uploadFromStream(bucket, inputStream, "audio/mp3");
                // Files are synced before the task returns. The fetch started on success then
                // rebuilds the grid, where icon opacity depends on
                // FileSynchronizer.getSongFilePath.
                new FileSynchronizer().syncAllFiles(getContext());

                return null;

            } catch (Exception ex) {
                AnalyticsService.exception(ex);
                return "Error uploading profile image.";
            }
        }

        @Override
        protected void onPostExecute(final String message) {
            // A detached fragment has no activity for the spinner or alerts, so the result is
            // dropped.
            if (getActivity() == null) {
                return;
            }
            showDeleteSongProgressSpinner(false);

            if (TextUtils.isEmpty(message)) {
                new FetchSongsTask(getContext()).execute();
                Alerts.ok("Upload Complete", "File has finished uploading.", getActivity());

                deleteSongDrawer.animateClose();

            } else {
                Alerts.ok("Oh no", message, getActivity());
            }
        }
    }

    private void handleUploadSongFileButtonClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/mpeg");
        // CATEGORY_OPENABLE limits the choice to items that can be opened as a stream, which
        // onActivityResult needs.
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), ACTIVITY_CHOOSE_FILE);
    }

    private void handleDeleteSongButtonClick() {

        // Asks for confirmation using the selected song's name. OK shows the spinner and starts
        // the delete; Cancel only closes the drawer.
        Alerts.okOrCancelWithListener("Delete Song", String.format("Are you Sure you want to delete %s? This song will also be removed from any setlists that it was part of.", selectedSong.getName()), getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDeleteSongProgressSpinner(true);
                // The id is read from selectedSong at the moment OK is tapped.
                new DeleteSongTask(selectedSong.getId()).execute();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSongDrawer.animateClose();
            }
        });
    }

    /**
     * Uses the same pattern as the add spinner, setting visibility at once and again when the fade
     * ends, for the delete drawer's three buttons and its progress view.
     */
    public void showDeleteSongProgressSpinner(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The upload button stays hidden for a member who is not an early adopter.
        final boolean hideUpload = show || !ProfileService.getCurrentMember().isEarlyAdopter();

        uploadSongFileButton.setVisibility(hideUpload ? View.GONE : View.VISIBLE);
        // Alpha follows show alone while visibility follows hideUpload, so for a member without
        // upload the button's alpha returns to 1 but it stays gone.
        uploadSongFileButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                uploadSongFileButton.setVisibility(hideUpload ? View.GONE : View.VISIBLE);
            }
        });

        deleteSongButton.setVisibility(show ? View.GONE : View.VISIBLE);
        deleteSongButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                deleteSongButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        cancelDeleteSongButton.setVisibility(show ? View.GONE : View.VISIBLE);
        cancelDeleteSongButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelDeleteSongButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        deleteSongProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        deleteSongProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                deleteSongProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Deletes one song by id in the background. Success refetches the list, confirms with an alert
     * and closes the drawer; failure shows the service message.
     */
    public class DeleteSongTask extends AsyncTask<Void, Void, String> {

        private final long songId;

        DeleteSongTask(Long id) {
            // The boxed id is unboxed into songId here, so later changes to selectedSong do not
            // affect this task.
            songId = id;
        }

        @Override
        protected void onPreExecute() {

            showDeleteSongProgressSpinner(true);
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                SongService.deleteSong(songId);
                return null;
            } catch (ServiceException ex) {

                AnalyticsService.exception(ex);

                // We return the message for display in post execute.
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String message) {
            if (getActivity() == null) {
                return;
            }
            showDeleteSongProgressSpinner(false);

            if (TextUtils.isEmpty(message)) {
                new FetchSongsTask(getContext()).execute();
                Alerts.ok("Song Deleted", "Song has been removed.", getActivity());
                deleteSongDrawer.animateClose();
            } else {
                Alerts.ok("Oh no", message, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            showDeleteSongProgressSpinner(false);
        }
    }

    /**
     * Draws each Song as a grid cell showing its name and an icon whose opacity shows whether a
     * synced file exists for it.
     */
    private class SongsAdapter extends ArrayAdapter<Song> {

        public SongsAdapter(List<Song> songs) {
            // Passes 0 as the resource id because getView inflates its own layout instead of using
            // the ArrayAdapter default.
            super(getActivity(), 0, songs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled cell is reused as it is; only a first-time cell is inflated.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_item_song, null);
            }

            Song song = getItem(position);

            TextView titleTextView = convertView.findViewById(R.id.songTitle);
            titleTextView.setText(song.getName());

            ImageView iconImageView = convertView.findViewById(R.id.item_song_icon);

            // Songs with a locally synchronized file are shown fully opaque
            if (FileSynchronizer.getSongFilePath(song.getId()) != null) {
                iconImageView.setAlpha(1.0f);
            } else {
                // Songs without a synced file are dimmed to 0.3. Both branches set alpha because a
                // recycled cell may still carry the other value.
                iconImageView.setAlpha(0.3f);
            }

            return convertView;
        }
    }
}
