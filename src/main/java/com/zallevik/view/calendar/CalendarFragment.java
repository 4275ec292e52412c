/*
 * Shows a single-selection month calendar running from the first day of the current month up to
 * the same day one year later, highlights the days that have events, and opens CalendarDayActivity
 * when a day is tapped. onCreateView sets the range bounds and starts a FetchEventsTask, whose
 * onPostExecute stores the fetched map in eventDates and highlights the dates inside that range.
 * The bounds and eventDates are shared between the view setup, the task and the click handler. The
 * static calendarStale flag lets other code ask for a refetch, which happens on the next onResume.
 */
package com.zallevik.view.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zallevik.R;
import com.zallevik.model.Event;
import com.zallevik.model.EventDate;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.calendar.CalendarService;
import com.zallevik.service.exceptions.AuthException;
import com.zallevik.view.LoginActivity;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarFragment extends Fragment {

    private SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
    private CalendarService calendarService = new CalendarService();
    private EventsAdapter eventsAdapter;
    private View view;
    private ListView eventsListView;
    /**
     * Keyed by day; each finished fetch replaces it wholesale, and it is null after a fetch that
     * failed authentication.
     */
    private Map<Date, EventDate> eventDates;
    private Typeface fontAwesome;
    private CalendarPickerView calendar;
    /**
     * Static, so it is shared by every instance: whichever fragment resumes next refetches and
     * clears it.
     */
    public static boolean calendarStale = false;
    /**
     * Range bounds used both to init the picker and to filter highlighted dates in
     * FetchEventsTask, so they must be set before any fetch completes.
     */
    private Calendar firstCalDate;
    private Calendar nextYear;
    private List<Event> events;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupEventsAdapter();

        view = inflater.inflate(R.layout.fragment_calendar, container, false);
        // Example: at 14:30 on the 17th of a month, firstCalDate ends up as the 1st of that month
        // at 00:00 and nextYear as the 1st of the same month a year later at 00:00, once the loop
        // below zeroes the time fields.
        firstCalDate = Calendar.getInstance();
        firstCalDate.set(Calendar.DAY_OF_MONTH, 1);
        nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        nextYear.set(Calendar.DAY_OF_MONTH, 1);
        // Both start at midnight, as the picker's days and the event dates do.
        for (Calendar bound : new Calendar[]{firstCalDate, nextYear}) {
            bound.set(Calendar.HOUR_OF_DAY, 0);
            bound.set(Calendar.MINUTE, 0);
            bound.set(Calendar.SECOND, 0);
            bound.set(Calendar.MILLISECOND, 0);
        }

        calendar = view.findViewById(R.id.calendar_view);
        // SINGLE mode means the picker holds at most one selected day, which onPostExecute sets to
        // today.
        calendar.init(firstCalDate.getTime(), nextYear.getTime()).inMode(CalendarPickerView.SelectionMode.SINGLE);

        fontAwesome = Typeface.createFromAsset(getActivity().getAssets(),
                "fontawesome-webfont.ttf");

        calendar.setCellClickInterceptor(new CalendarPickerView.CellClickInterceptor() {
            @Override
            public boolean onCellClicked(Date date) {
                // The tapped day is handed to CalendarDayActivity as a Serializable Date extra
                // under the key "date".
                Intent intent = new Intent(getActivity(), CalendarDayActivity.class);
                calendarService.findEventDate(CalendarFragment.this.eventDates, date);

                intent.putExtra("date", date);
                startActivity(intent);
                AnalyticsService.log(AnalyticsService.Message.VIEW_CALENDAR_DAY);
                // Returning true marks the click as handled by this interceptor.
                return true;

            }
        });

        eventsListView = view.findViewById(R.id.eventsList);

        FetchEventsTask fetchEventsTask = new FetchEventsTask(getActivity());
        fetchEventsTask.execute();

        setupEventsAdapter();
        AnalyticsService.log(AnalyticsService.Message.VIEW_CALENDAR);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only refetches when flagged; the first fetch is started in onCreateView instead.
        if (calendarStale) {
            FetchEventsTask fetchEventsTask = new FetchEventsTask(getActivity());

            fetchEventsTask.execute();
            calendarStale = false;
        }
    }

    private void setupEventsAdapter() {
        // Returns early until the activity, the inflated view and the event list all exist.
        if (getActivity() == null || view == null || events == null) {
            return;
        }

        eventsAdapter = new EventsAdapter(events);
        eventsListView.setAdapter(eventsAdapter);
    }

    private class FetchEventsTask extends AsyncTask<Void, Void, Map<Date, EventDate>> {
        private Context mContext;

        public FetchEventsTask(Context context) {
            mContext = context;
        }

        @Override
        protected Map<Date, EventDate> doInBackground(Void... arg0) {
            Map<Date, EventDate> eventDates = null;

            try {
                eventDates = calendarService.getEvents();
            } catch (AuthException e) {
                AnalyticsService.exception(e);
                Intent intent = new Intent(mContext, LoginActivity.class);
                // CLEAR_TOP means that if LoginActivity is already in the task, the activities
                // above it are removed rather than stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }

             return eventDates;
        }

        @Override
        protected void onPostExecute(Map<Date, EventDate> eventDates) {
            // May be null; in that case no dates are highlighted, but today is still selected
            // below.
            CalendarFragment.this.eventDates = eventDates;

            List<Date> dates = new ArrayList<>();

            if (CalendarFragment.this.eventDates != null) {
                for (Date dt : CalendarFragment.this.eventDates.keySet()) {
                    // Only highlight dates inside the range shown by the picker
                    if (!dt.before(firstCalDate.getTime()) && dt.before(nextYear.getTime())) {
                        dates.add(dt);
                    }
                }
                calendar.highlightDates(dates);
            }
            // Today always lies within the picker range, because firstCalDate is at or before now
            // and nextYear is after it.
            calendar.selectDate(new Date());
        }
    }

    private class EventsAdapter extends ArrayAdapter<Event> {
        public EventsAdapter(List<Event> events) {
            // The resource id is 0 because getView inflates its own row layout instead of using
            // the ArrayAdapter default.
            super(CalendarFragment.this.getActivity(), 0, events);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and only inflates when there is none.
            if (convertView == null) {
                convertView = CalendarFragment.this.getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_event, null);
            }

            Event eve = getItem(position);

            TextView eventTime = convertView.findViewById(R.id.eventTime);
            eventTime.setText(eve.getTime());

            TextView eventTitle = convertView.findViewById(R.id.eventTitle);
            eventTitle.setText(eve.getName());

            TextView eventNotes = convertView.findViewById(R.id.eventNotes);
            eventNotes.setText(eve.getNotes());

            return convertView;
        }
    }
}
