/*
 * Shows the user's set lists in a grid and lets them open, add or delete one, with each network
 * call running on an AsyncTask. onCreateView wires the grid listeners and the two sliding drawers,
 * then starts FetchSetlistsTask. That task's result lands in the static setlists list, which
 * setupAdapter wraps in a SetlistsAdapter. A long press records selectedSetlist and opens the
 * delete drawer, and confirming there runs DeleteSetlistTask. The add drawer's button checks the
 * title and runs AddSetlistTask. Both write tasks swap their controls for a progress view while
 * running and refetch the whole list on success.
 */
package com.zallevik.view.setlists;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zallevik.R;
import com.zallevik.model.Setlist;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.service.setlists.SetlistService;
import com.zallevik.util.Alerts;
import com.zallevik.util.Keyboard;
import com.zallevik.view.LoginActivity;

import java.util.List;

public class SetlistsFragment extends Fragment {

    private GridView gridview;
    /**
     * Static, so the last fetched list is shared by every instance of this fragment and outlives
     * any one of them. It is null until the first fetch finishes and again after a failed fetch.
     * The grid's click handler indexes into it directly, so it must stay the list the current
     * adapter was built from.
     */
    public static List<Setlist> setlists;
    private View view;
    private Typeface fontAwesome;
    private SetlistsAdapter setlistsAdapter;
    /**
     * Set on every long press and read later by the delete confirmation and DeleteSetlistTask; it
     * stays set after the drawer closes.
     */
    private Setlist selectedSetlist;

    private SlidingDrawer deleteSetlistDrawer;
    private SlidingDrawer addSetlistDrawer;

    private Button deleteSetlistButton;
    private Button cancelDeleteSetlistButton;
    private View deleteSetlistProgressView;

    private EditText newSetlistName;
    private Button addSetlistButton;
    private Button cancelAddSetlistButton;
    private View addSetlistProgressView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Icon font that SetlistsAdapter applies to each grid item's icon; it is loaded again
        // every time the view is created.
        fontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        view = inflater.inflate(R.layout.fragment_setlists, container, false);
        gridview = view.findViewById(R.id.gridview);

        // Reads the static list by position, which matches the grid's order because setupAdapter
        // builds the adapter from that same list.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent setlistIntent = new Intent(getActivity(), SetlistActivityRecycled.class);
                setlistIntent.putExtra("setlistId", setlists.get(position).getId());
                startActivity(setlistIntent);
            }
        });

        // These listeners use drawer fields that are assigned further down. That works because no
        // touch can arrive before onCreateView has returned.
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                Keyboard.hideKeyboard(getActivity());

                // Closing the add drawer first keeps the two drawers from being open at the same
                // time.
                if (addSetlistDrawer.isOpened()){
                    addSetlistDrawer.animateClose();
                }

                deleteSetlistDrawer.animateOpen();
                selectedSetlist = setlistsAdapter.getItem(i);
                // Returning true consumes the press, so the ordinary item click does not also fire
                // and open the set list.
                return true;
            }
        });

        // Delete Drawer
        deleteSetlistDrawer = view.findViewById(R.id.deleteSetlistDrawer);

        // Add Drawer
        addSetlistDrawer = view.findViewById(R.id.addSetlistDrawer);

        // Delete Setlist
        deleteSetlistButton = view.findViewById(R.id.deleteSetlistButton);
        deleteSetlistButton.setOnClickListener(view -> handleDeleteSetlistButtonClick());

        cancelDeleteSetlistButton = view.findViewById(R.id.cancelDeleteSetlistButton);
        cancelDeleteSetlistButton.setOnClickListener(view -> deleteSetlistDrawer.animateClose());

        deleteSetlistProgressView = view.findViewById(R.id.deleteSetlistProgressView);

        // Add Setlist
        newSetlistName = view.findViewById(R.id.newSetlistName);
        addSetlistButton = view.findViewById(R.id.addSetlistButton);
        addSetlistButton.setOnClickListener(view -> handleAddSetlistButtonClick());

        cancelAddSetlistButton = view.findViewById(R.id.cancelAddSetlistButton);
        cancelAddSetlistButton.setOnClickListener(view -> handleCancelAddSongButtonClick());

        addSetlistProgressView = view.findViewById(R.id.addSetlistProgressView);

        // Binds whatever list is already in the static field, so a re-created view shows the last
        // result at once, before the fetch below replaces it.
        setupAdapter();
        new FetchSetlistsTask(getActivity()).execute();

        AnalyticsService.log(AnalyticsService.Message.VIEW_SETLISTS);

        return view;
    }

    private void handleDeleteSetlistButtonClick() {
        // The message uses the selected set list's title, so this needs an earlier long press to
        // have set selectedSetlist. Cancelling only closes the drawer and leaves the selection in
        // place.
        Alerts.okOrCancelWithListener("Delete Set List", String.format("Are you Sure you want to delete %s? Any songs will still remain in the Song Library.", selectedSetlist.getTitle()), getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The spinner is shown here and again in the task's onPreExecute; both calls set
                // the same state.
                showDeleteSetlistProgressSpinner(true);
                new DeleteSetlistTask(selectedSetlist.getId()).execute();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                deleteSetlistDrawer.animateClose();
            }
        });
    }

    /**
     * Returns null on success or the ServiceException message on failure, and onPostExecute uses
     * that to choose between the success alert and the error alert.
     */
    public class DeleteSetlistTask extends AsyncTask<Void, Void, String> {

        private final long setlistId;

        /**
         * The boxed id is unboxed into a primitive field, so a null id throws here on the calling
         * thread.
         */
        DeleteSetlistTask(Long setlistId) {
            this.setlistId = setlistId;
        }

        @Override
        protected void onPreExecute() {
            showDeleteSetlistProgressSpinner(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                SetlistService.deleteSetlist(setlistId);
            } catch (ServiceException e) {
                AnalyticsService.exception(e);
                return e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String error) {
            // A fragment no longer attached has no screen to show the result on.
            if (getActivity() == null) {
                return;
            }
            showDeleteSetlistProgressSpinner(false);

            // Only null is success; an exception without a message is still a failure.
            if (error == null) {
                // Refetches the whole list instead of removing the item locally, so the grid shows
                // the server's state after the delete.
                new FetchSetlistsTask(getContext()).execute();
                Alerts.ok("Set List Deleted", "Set List has been removed.", getActivity());
                deleteSetlistDrawer.animateClose();
            } else {
                Alerts.ok("Oh no", error, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            showDeleteSetlistProgressSpinner(false);
        }
    }

    /**
     * Swaps the delete and cancel buttons for the progress view. When show is true both buttons
     * become GONE and fade to alpha 0 while the progress view fades in to 1; false does the
     * reverse. Visibility is set at once and again when each fade ends, so each view settles in
     * the state of the latest call.
     */
    public void showDeleteSetlistProgressSpinner(final boolean show) {
        // The fade length comes from the platform's short animation duration resource.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        deleteSetlistButton.setVisibility(show ? View.GONE : View.VISIBLE);
        deleteSetlistButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                deleteSetlistButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        cancelDeleteSetlistButton.setVisibility(show ? View.GONE : View.VISIBLE);
        cancelDeleteSetlistButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                cancelDeleteSetlistButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        deleteSetlistProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        deleteSetlistProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                deleteSetlistProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void handleAddSetlistButtonClick() {
        // Clears any earlier error so a corrected entry is not left flagged.
        newSetlistName.setError(null);

        String title = newSetlistName.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only a zero-length title is rejected; a title made only of spaces passes and is sent
        // unchanged.
        if (TextUtils.isEmpty(title)) {
            newSetlistName.setError("Please enter a valid set list name");
            focusView = newSetlistName;
            cancel = true;
        }

        // With a single check this simply moves focus to the name box so its error is shown;
        // otherwise the request starts.
        if (cancel) {
            focusView.requestFocus();
        } else {
            showAddSetlistProgressSpinner(true);
            new AddSetlistTask(title).execute();
        }
    }

    /**
     * Closing discards the typed name, so the drawer opens empty next time.
     */
    private void handleCancelAddSongButtonClick() {
        Keyboard.hideKeyboard(getActivity());
        addSetlistDrawer.animateClose();
        newSetlistName.getText().clear();
    }

    /**
     * Follows the same result rule as DeleteSetlistTask: null means the title was added, and any
     * other string is shown as an error.
     */
    public class AddSetlistTask extends AsyncTask<Void, Void, String> {

        private final String title;

        AddSetlistTask(String title) {
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            showAddSetlistProgressSpinner(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                SetlistService.addSetlist(title);
            } catch (ServiceException e) {
                AnalyticsService.exception(e);
                return e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String error) {
            if (getActivity() == null) {
                return;
            }
            showAddSetlistProgressSpinner(false);

            // On success the keyboard is hidden, the drawer closed and the field cleared, just as
            // the cancel handler does. On failure the drawer stays open and keeps the text so the
            // user can retry.
            if (error == null) {
                new FetchSetlistsTask(getActivity()).execute();
                Keyboard.hideKeyboard(getActivity());
                addSetlistDrawer.animateClose();
                newSetlistName.getText().clear();
            } else {
                Alerts.ok("Oh no", error, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            showAddSetlistProgressSpinner(false);
        }
    }

    /**
     * Applies the delete spinner's fade scheme to the name field and both add buttons, so the
     * title cannot be edited or sent again while a request runs.
     */
    public void showAddSetlistProgressSpinner(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        newSetlistName.setVisibility(show ? View.GONE : View.VISIBLE);
        newSetlistName.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                newSetlistName.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        cancelAddSetlistButton.setVisibility(show ? View.GONE : View.VISIBLE);
        cancelAddSetlistButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                cancelAddSetlistButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        addSetlistButton.setVisibility(show ? View.GONE : View.VISIBLE);
        addSetlistButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                addSetlistButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        addSetlistProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        addSetlistProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                addSetlistProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    //////////////////////////////
    // Adapters and Async Tasks
    //////////////////////////////
    private void setupAdapter() {
        // Skips the work once the fragment has lost its activity or has no view, since
        // FetchSetlistsTask's onPostExecute also calls this. The static list is still updated in
        // that case.
        if (getActivity() == null || view == null) {
            return;
        }

        if (setlists != null) {
            setlistsAdapter = new SetlistsAdapter(setlists);
            gridview.setAdapter(setlistsAdapter);
        } else {
            // With no list the grid has no adapter and shows nothing.
            gridview.setAdapter(null);
        }
    }

    private class SetlistsAdapter extends ArrayAdapter<Setlist> {
        public SetlistsAdapter(List<Setlist> setlists) {
            // The layout resource id 0 is never inflated, because getView below inflates its own
            // cell layout.
            super(getActivity(), 0, setlists);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and the icon and title are set on every bind so a reused
            // cell never keeps an old title.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_item_setlist, null);
            }

            Setlist setlist = getItem(position);

            TextView icon = convertView.findViewById(R.id.setlistIcon);
            icon.setTypeface(fontAwesome);
            icon.setText(R.string.fa_file_text);

            TextView title = convertView.findViewById(R.id.setlistTitle);
            title.setText(setlist.getTitle());

            return convertView;
        }
    }

    /**
     * Loads the full list from the server. On ServiceException it sends the user to LoginActivity
     * with FLAG_ACTIVITY_CLEAR_TOP and returns null, so onPostExecute then clears the static list
     * and the grid.
     */
    private class FetchSetlistsTask extends AsyncTask<Void, Void, List<Setlist>> {

        private Context mContext;

        public FetchSetlistsTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<Setlist> doInBackground(Void... params) {
            // This local shadows the static field; the field is written only in onPostExecute,
            // which runs on the main thread.
            List<Setlist> setlists;
            try {
                setlists = new SetlistService().getSetlistsRemote();
            } catch (ServiceException e) {
                AnalyticsService.exception(e);

                // Started from the worker thread, using the context passed in when the task was
                // created.
                Intent i = new Intent(mContext, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
                return null;
            }

            return setlists;
        }

        @Override
        protected void onPostExecute(List<Setlist> response) {
            setlists = response;
            setupAdapter();
        }
    }
}
