/*
 * A form for creating or editing one calendar event on the date passed in the "date" extra; an
 * "event" extra switches it to editing and prefills the fields. saveEvent reads the title, the
 * notes, a time chosen in a 24-hour TimePickerDialog, a type from a fixed two-item spinner and a
 * setlist from SetlistService.getSetLists(). It checks the title and then the time, and passes the
 * values to SaveEventTask. That task calls CalendarService.saveEvent off the UI thread and, on
 * success, sets both calendarStale flags so the day screen reloads when it resumes. An eventId of
 * -1 marks a new event; any other value is the id of the event being edited.
 */
package com.zallevik.view.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zallevik.R;
import com.zallevik.model.Event;
import com.zallevik.model.Setlist;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.calendar.CalendarService;
import com.zallevik.service.exceptions.AuthException;
import com.zallevik.service.setlists.SetlistService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarDayAddEventActivity extends AppCompatActivity {

    private Spinner eventTypeSelect;
    private EditText eventTitle;
    private EditText eventNotes;
    private EditText eventTime;
    private Spinner setListSelect;
    private View progressView;
    private View eventFormView;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Replaced in onCreate by the "date" extra, which SaveEventTask sends as the event's date.
     */
    private Date date = new Date();
    private Event eventPassedIn;
    /**
     * -1 means a new event. populateFieldsFromExistingEvent sets the real id when editing, and
     * SaveEventTask passes it to CalendarService.saveEvent.
     */
    private long eventId = -1;
    private ArrayAdapter<String> eventTypeSelectAdapter;
    private SetlistsAdapter setListSelectAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_day_add_event);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        if (getIntent().hasExtra("event")) {
            this.eventPassedIn = (Event) getIntent().getExtras().get("event");
        }
        // Read unconditionally, so every caller must supply "date"; a missing extras bundle throws
        // here.
        this.date = (Date) getIntent().getExtras().get("date");

        this.eventFormView = findViewById(R.id.add_event_form_container);
        this.progressView = findViewById(R.id.add_event_progress);
        this.eventTitle = findViewById(R.id.eventTitle);
        this.eventNotes = findViewById(R.id.eventNotes);
        this.eventTime = findViewById(R.id.eventTime);

        // Both a click and a gained focus open the picker, seeded with the current time, because
        // the first tap on an unfocused field delivers focus rather than a click.
        this.eventTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker = new TimePickerDialog(CalendarDayAddEventActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Zero-padded 24-hour text, so hour 9 and minute 5 become "09:05".
                        eventTime.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute));
                    }
                }, hour, minute, true);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });

        this.eventTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    TimePickerDialog mTimePicker = new TimePickerDialog(CalendarDayAddEventActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            eventTime.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute));
                        }
                    }, hour, minute, true);
                    mTimePicker.setTitle("Select Time");
                    mTimePicker.show();
                }
            }
        });
        // TYPE_NULL keeps the soft keyboard from opening, so the time can only be entered through
        // the picker.
        this.eventTime.setInputType(InputType.TYPE_NULL);

        this.setListSelect = findViewById(R.id.setListSelect);
        // Setlists are fetched synchronously on the UI thread. Their order fixes the positions
        // that getSetlistPosition returns.
        this.setListSelectAdapter = new SetlistsAdapter(this, android.R.layout.simple_spinner_dropdown_item, SetlistService.getSetLists());
        this.setListSelect.setAdapter(setListSelectAdapter);

        this.eventTypeSelect = findViewById(R.id.eventTypeSelect);
        // Fixed type values. An existing event's type is matched by exact string, and
        // ArrayAdapter.getPosition gives -1 for any other value.
        String[] items = new String[]{"gig", "practice"};
        this.eventTypeSelectAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
        this.eventTypeSelect.setAdapter(this.eventTypeSelectAdapter);

        // Must run after both adapters are attached, because it looks up positions in them.
        populateFieldsFromExistingEvent(eventPassedIn);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_event, menu);
        return true;
    }

    private void populateFieldsFromExistingEvent(Event eventPassedIn) {
        if (null != eventPassedIn) {
            this.eventId = eventPassedIn.getId();
            this.eventTitle.setText(eventPassedIn.getName());
            this.eventNotes.setText(eventPassedIn.getNotes());
            this.eventTime.setText(eventPassedIn.getTime());
            this.eventTypeSelect.setSelection(this.eventTypeSelectAdapter.getPosition(eventPassedIn.getType()));
            this.setListSelect.setSelection(this.setListSelectAdapter.getSetlistPosition(eventPassedIn.getSetlist()));
        } else {
            // With no event passed in, the fields are blanked and eventId goes back to -1 so a
            // save creates a new event. The type spinner keeps its first item.
            this.eventId = -1L;
            this.eventTitle.setText("");
            this.eventNotes.setText("");
            this.eventTime.setText("");
            this.setListSelect.setSelection(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_save) {
            saveEvent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveEvent() {
        this.eventTitle.setError(null);
        this.eventTime.setError(null);
        String title = this.eventTitle.getText().toString();
        String notes = this.eventNotes.getText().toString();
        String time = this.eventTime.getText().toString();
        // Always has a selection, because the adapter holds two fixed items.
        String type = this.eventTypeSelect.getSelectedItem().toString();
        Setlist setlist = (Setlist)this.setListSelect.getSelectedItem();
        // With no setlist selected, an empty string is sent rather than null.
        String setlistId = null==setlist?"":String.valueOf(setlist.getId());

        boolean cancel = false;
        View focusView = null;
        // The title is checked before the time, so only one error shows at a time and focus moves
        // to the first empty field.
        if (TextUtils.isEmpty(title)) {
            eventTitle.setError("Please enter a title");
            focusView = eventTitle;
            cancel = true;
        } else if (TextUtils.isEmpty(time)) {
            this.eventTime.setError("Please enter a time");
            focusView = this.eventTime;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            new SaveEventTask(this.eventId, title, notes, time, type, setlistId).execute((Void) null);
        }
    }

    /**
     * Holds a copy of the form values so the background thread never reads the views; only date is
     * still read from the activity.
     */
    public class SaveEventTask extends AsyncTask<Void, Void, Boolean> {

        private final String title;
        private final String notes;
        private final String time;
        private final String type;
        private final String setlistId;
        private final long id;

        SaveEventTask(long id, String title, String notes, String time, String type, String setlistId) {
            this.id = id;
            this.title = title;
            this.notes = notes;
            this.time = time;
            this.type = type;
            this.setlistId = setlistId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CalendarService calendarService = new CalendarService();
            try {
                // An id of -1 is passed through unchanged for a new event. Only AuthException is
                // caught, and it is reported as a failed save.
                calendarService.saveEvent(this.id, this.title, this.notes, date, this.time, this.type, this.setlistId);
                AnalyticsService.log(AnalyticsService.Message.SAVE_EVENT);
            } catch (AuthException e) {
                AnalyticsService.exception(e);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showProgress(false);
            if (success) {
                // CalendarDayActivity.onResume refetches the day's events when its flag is set;
                // CalendarFragment's flag is set the same way.
                CalendarFragment.calendarStale = true;
                CalendarDayActivity.calendarStale = true;
                final Toast toast = Toast.makeText(getApplicationContext(), "Event Saved", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            } else {
                final Toast toast = Toast.makeText(getApplicationContext(), "Error saving event. Please try again.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Swaps the form and the progress view. On API 13 and later it cross-fades them over the short
     * animation time and sets visibility again when each fade ends; on older versions it only
     * toggles visibility.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            this.eventFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            this.eventFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    eventFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            this.progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            this.eventFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Keeps its own reference to the list so getSetlistPosition can search it by id.
     */
    private class SetlistsAdapter extends ArrayAdapter<Setlist> {
        private List<Setlist> setlists;

        public SetlistsAdapter(Context context, int resource, List<Setlist> objects) {
            super(context, resource, objects);
            this.setlists = objects;
        }

        /**
         * Maps a setlist id string to its spinner position, and a null, blank or unknown id gives
         * 0, the first item. For example, with setlists whose ids are 7, 12 and 30, "12" gives 1
         * and "99" gives 0. A non-blank id must parse as a long.
         */
        public int getSetlistPosition(String setlistId) {
            if (null == setlistId || setlistId.trim().length() < 1) {
                return 0;
            }
            long key = Long.valueOf(setlistId);
            for (Setlist sl : this.setlists) {
                if (sl.getId() == key) {
                    // indexOf finds the position of the matched object, because the loop keeps no
                    // index counter of its own.
                    return setlists.indexOf(sl);
                }
            }
            return 0;
        }
    }
}
