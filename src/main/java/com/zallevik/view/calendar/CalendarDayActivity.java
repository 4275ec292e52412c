/*
 * Shows one date's events, taken from the "date" extra, and lets the user open, add or delete
 * them. FetchEventsForDayTask asks CalendarService for the day's events off the UI thread, then
 * stores them in eventsForDay and rebuilds EventsAdapter. Tapping a row or the add button opens
 * CalendarDayAddEventActivity. A long press records selectedEvent and opens a sliding drawer whose
 * delete button asks for confirmation and then starts DeleteEventTask. The static calendarStale
 * flag, set by the add/edit screen after a save, makes onResume reload the list once, and a
 * finished delete also sets CalendarFragment.calendarStale.
 */
package com.zallevik.view.calendar;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zallevik.R;
import com.zallevik.model.Event;
import com.zallevik.model.Setlist;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.calendar.CalendarService;
import com.zallevik.service.exceptions.AuthException;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.service.setlists.SetlistService;
import com.zallevik.util.Alerts;
import com.zallevik.view.LoginActivity;
import com.zallevik.view.setlists.SetlistActivityRecycled;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CalendarDayActivity extends AppCompatActivity {
    /**
     * Public and static so another activity can mark this list out of date. The value is shared by
     * every instance, and onResume resets it to false after starting a reload.
     */
    public static boolean calendarStale = false;
    private Date date;
    private GridView gridview;
    ViewGroup addEventButton;
    private TextView addEventIcon;
    private Typeface fontAwesome;
    private ListView eventsListView;
    /**
     * Builds the action bar title from a two-digit day, an abbreviated month name and a four-digit
     * year, using the default locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Null until the first fetch finishes, and null again after a fetch that hit an AuthException;
     * setupAdapter then clears the list.
     */
    private List<Event> eventsForDay;
    private EventsAdapter eventsAdapter;
    private CalendarService calendarService = new CalendarService();
    private SlidingDrawer deleteEventDrawer;
    private Button deleteEventButton;
    private View deleteEventProgressView;
    private Button cancelDeleteEventButton;
    /**
     * Set only by a long press on a row; the delete confirmation and DeleteEventTask read it, so a
     * delete must follow a long press.
     */
    private Event selectedEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_day);

        fontAwesome = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        Intent intent = getIntent();
        Bundle myBundle = intent.getExtras();
        // Callers must always pass a "date" extra; a missing extras bundle makes this line throw.
        this.date = (Date) myBundle.get("date");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(sdf.format(this.date));

        this.eventsListView = findViewById(R.id.eventsList);
        this.eventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CalendarDayActivity.this, CalendarDayAddEventActivity.class);
                // The event goes along so the edit screen can prefill its fields, and the date
                // goes too because that screen reads "date" unconditionally.
                intent.putExtra("event", eventsAdapter.getItem(position));
                intent.putExtra("date", CalendarDayActivity.this.date);
                startActivity(intent);
            }
        });

        this.eventsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the plain click listener does not
                // also fire and open the edit screen.
                deleteEventDrawer.animateOpen();
                selectedEvent = eventsAdapter.getItem(position);
                return true;
            }
        });

        deleteEventDrawer = findViewById(R.id.deleteEventDrawer);
        deleteEventButton = findViewById(R.id.deleteEventButton);
        deleteEventButton.setOnClickListener(v -> handleDeleteEventButtonClick());
        cancelDeleteEventButton = findViewById(R.id.cancelDeleteEventButton);
        cancelDeleteEventButton.setOnClickListener(v -> deleteEventDrawer.animateClose());
        deleteEventProgressView = findViewById(R.id.deleteEventProgressView);

        this.addEventIcon = findViewById(R.id.addEventIcon);
        this.addEventIcon.setTypeface(fontAwesome);
        this.addEventButton = findViewById(R.id.addEventButton);
        this.addEventButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View itemView) {
                Intent intent = new Intent(CalendarDayActivity.this, CalendarDayAddEventActivity.class);
                intent.putExtra("date", CalendarDayActivity.this.date);
                startActivity(intent);
            }
        });


        // First load; later reloads come from onResume when calendarStale is set and after a
        // successful delete.
        new FetchEventsForDayTask(getApplicationContext()).execute();
    }

    private void handleDeleteEventButtonClick() {
        // Only the OK listener shows the spinner and starts the delete; Cancel just closes the
        // drawer and leaves selectedEvent as it was.
        Alerts.okOrCancelWithListener("Delete Event",
                String.format("Are you Sure you want to delete %s?", selectedEvent.getName()),
                this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDeleteEventProgressSpinner(true);
                        new DeleteEventTask(getApplicationContext(), selectedEvent.getId()).execute();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteEventDrawer.animateClose();
                    }
                });
    }

    /**
     * Deletes one event off the UI thread. doInBackground turns a ServiceException into its
     * message, so a null or empty result means success.
     */
    public class DeleteEventTask extends AsyncTask<Void, Void, String> {
        private final long eventId;
        private Context context;

        DeleteEventTask(Context context, Long id) {
            this.context = context;
            this.eventId = id;
        }

        @Override
        protected void onPreExecute() {
            showDeleteEventProgressSpinner(true);
        }

        protected String doInBackground(Void... args) {
            try{
                calendarService.deleteEvent(eventId);
            }  catch (ServiceException e) {
                AnalyticsService.exception(e);
                return e.getMessage();
            }
            return null;
        }

        protected void onPostExecute(final String errorMsg) {
            showDeleteEventProgressSpinner(false);
            // Set whether or not the delete succeeded.
            CalendarFragment.calendarStale = true;
            // On success the list is refetched and the drawer closed; on failure the drawer stays
            // open with its buttons shown again, and the error is shown.
            if (TextUtils.isEmpty(errorMsg)) {
                new FetchEventsForDayTask(context).execute();
                deleteEventDrawer.animateClose();
            } else {
                Alerts.ok("Oh no", errorMsg, CalendarDayActivity.this);
            }
        }

        @Override
        protected void onCancelled() {
            showDeleteEventProgressSpinner(false);
        }
    }


    /**
     * Cross-fades the drawer's two buttons against the progress view over the platform's short
     * animation time. Visibility is set before each fade and again when it ends, so each view
     * finishes fully shown or gone along with its alpha of 0 or 1.
     */
    public void showDeleteEventProgressSpinner(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        deleteEventButton.setVisibility(show ? View.GONE : View.VISIBLE);
        deleteEventButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                deleteEventButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        cancelDeleteEventButton.setVisibility(show ? View.GONE : View.VISIBLE);
        cancelDeleteEventButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelDeleteEventButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        deleteEventProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        deleteEventProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                deleteEventProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Lets a save on the add/edit screen trigger one reload when this screen returns. The flag
        // is cleared as soon as the task starts, not when it finishes.
        if (calendarStale) {
            new FetchEventsForDayTask(getApplicationContext()).execute();
            calendarStale = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        // A null list, as after an AuthException, clears the ListView instead of leaving the old
        // rows. Resource 0 is passed because getView inflates its own layout.
        if (eventsForDay != null) {
            this.eventsAdapter = new EventsAdapter(getApplicationContext(), 0, eventsForDay);
            this.eventsListView.setAdapter(this.eventsAdapter);
        } else {
            this.eventsListView.setAdapter(null);
        }
    }

    /**
     * Binds each Event to list_item_event and adds the linked setlist's title and a tappable icon
     * when the event names a setlist found in the cache.
     */
    private class EventsAdapter extends ArrayAdapter<Event> {

        public EventsAdapter(Context context, int resource, List<Event> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Setlist setlist = null;
            // Rows are recycled: only a null convertView is inflated, and otherwise the existing
            // row is refilled.
            if (null == convertView) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_event, null);
            }

            Event event = getItem(position);
            ((TextView) convertView.findViewById(R.id.eventTime)).setText(event.getTime());
            ((TextView) convertView.findViewById(R.id.eventTitle)).setText(event.getName());
            ((TextView) convertView.findViewById(R.id.eventNotes)).setText(event.getNotes());
            TextView setlistIcon = convertView.findViewById(R.id.setlistIcon);
            setlistIcon.setTypeface(fontAwesome);
            setlistIcon.setText(R.string.fa_file_text);
            TextView setlistTitle = convertView.findViewById(R.id.setlistTitle);
            String setlistId = event.getSetlist();
            // The setlist field holds a numeric id as text. A null or empty value means no
            // setlist, and any other value must parse as a long.
            if (null != setlistId && setlistId.length()>0 ) {
                try {
                    // Comes from SetlistService's cache. A ServiceException is logged and leaves
                    // setlist null, which hides the setlist views below.
                    setlist = SetlistService.getCachedSetListById(Long.valueOf(setlistId));
                } catch (ServiceException e) {
                    AnalyticsService.exception(e);
                    e.printStackTrace();
                }
            }
            if (null != setlist) {
                setlistIcon.setVisibility(View.VISIBLE);
                setlistTitle.setVisibility(View.VISIBLE);
                setlistTitle.setText(setlist.getTitle());
                // A final copy so the anonymous click listener can capture it.
                final Setlist displaySetList = setlist;
                setlistIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), SetlistActivityRecycled.class);
                        intent.putExtra("setlistId", displaySetList.getId());
                        startActivity(intent);
                    }
                });
            } else {
                setlistIcon.setOnClickListener(null);
                setlistIcon.setVisibility(View.INVISIBLE);
                setlistTitle.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Loads the events for this.date in the background and hands them to setupAdapter on the UI
     * thread.
     */
    private class FetchEventsForDayTask extends AsyncTask<Void, Void, List<Event>> {
        private Context mContext;

        public FetchEventsForDayTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected List<Event> doInBackground(Void... params) {
            List<Event> result = null;
            try {
                result = calendarService.getEventsForDay(date);
            } catch (AuthException e) {
                AnalyticsService.exception(e);
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final List<Event> result) {
            eventsForDay = result;
            setupAdapter();
        }
    }
}
