/*
 * Exercises the day screen. It lists only the chosen date's events with time, title, notes and the
 * linked setlist's name. A tap opens an event for editing. A long press, the delete button and a
 * confirming dialog delete an event on the server. With a token the server refuses, the screen's
 * fetch leads to the log-in screen. A second test checks directly that
 * CalendarService.findEventDate matches by calendar day.
 */
package com.zallevik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevik.model.Event;
import com.zallevik.model.EventDate;
import com.zallevik.model.convert.JsonSerializer;
import com.zallevik.service.calendar.CalendarService;
import com.zallevik.util.Auth;
import com.zallevik.view.LoginActivity;
import com.zallevik.view.calendar.CalendarDayActivity;
import com.zallevik.view.calendar.CalendarDayAddEventActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import bandserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class CalendarDayTest extends AppTest {

    @Test
    public void showsOpensAndDeletesTheDaysEvents() {
        logIn("The Band", "Nick");
        Map<String, Object> band = server.band(Store.bandsOf(server.member(email)).get(0));
        String setlist = server.addSetlist(band, "Summer set").get("id").toString();
        LocalDate day = LocalDate.now().plusDays(3);
        // Two events fall on the day, only the first with a setlist; the third is on the next day
        // and must not be listed.
        server.saveEvent(band, null, day.toString(), "Gig", "20:00", "Bring amps", setlist, "gig").get("id");
        server.saveEvent(band, null, day.toString(), "Practice", "18:00", "", "", "practice");
        server.saveEvent(band, null, day.plusDays(1).toString(), "Other day", "19:00", "", "", "gig");
        startMain();
        CalendarDayActivity activity = Robolectric.buildActivity(CalendarDayActivity.class,
                new Intent().putExtra("date", Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()))).setup().get();

        ListView list = activity.findViewById(R.id.eventsList);
        // Two rows, so the next day's event is left out.
        waitUntil(() -> laidOut(list).getChildCount() == 2);
        View row = list.getChildAt(0);
        // Gig is row 0 although its time is later than Practice's, so the rows are not in time
        // order here.
        assertEquals("20:00", text(row, R.id.eventTime));
        assertEquals("Gig", text(row, R.id.eventTitle));
        assertEquals("Bring amps", text(row, R.id.eventNotes));
        assertEquals("Summer set", text(row, R.id.setlistTitle));
        assertEquals("Practice", text(list.getChildAt(1), R.id.eventTitle));
        // A row recycled from the event without a setlist shows the setlist again.
        View recycled = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.setlistTitle).getVisibility());

        // A tap opens the event for editing.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarDayAddEventActivity.class.getName(), edit.getComponent().getClassName());
        // The tapped event travels whole in the "event" extra.
        assertEquals("Practice", ((Event) edit.getSerializableExtra("event")).getName());

        // Long press, delete, OK.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getItemIdAtPosition(0));
        activity.findViewById(R.id.deleteEventButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive button deletes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> laidOut(list).getChildCount() == 1);
        assertEquals("Practice", text(list.getChildAt(0), R.id.eventTitle));
        assertEquals(1, server.events(band).get(day.toString()).size());
        assertEquals("Practice", server.events(band).get(day.toString()).get(0).get("name"));

        // A refused fetch opens the log-in screen.
        Auth.saveToken(context, "expired");
        Robolectric.buildActivity(CalendarDayActivity.class, new Intent().putExtra("date", new Date())).setup();
        // Polled, since the refusal comes back from background work; the start is read from the
        // application rather than from an activity.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** findEventDate matches by day, whatever the time of day. */
    @Test
    public void findsTheEventDateByDay() {
        // The map key is the Date parsed from the date-only string.
        EventDate eventDate = new JsonSerializer<EventDate>("yyyy-MM-dd").deserialize("{\"date\":\"2030-05-10\",\"events\":[]}", EventDate.class);
        Map<Date, EventDate> dates = new HashMap<>();
        dates.put(eventDate.getDate(), eventDate);
        LocalDate day = LocalDate.of(2030, 5, 10);
        // A time of 21:15 on the same day still finds the entry; the next day's midnight and a
        // null map both give null.
        assertSame(eventDate, CalendarService.findEventDate(dates, Date.from(day.atTime(21, 15).atZone(ZoneId.systemDefault()).toInstant())));
        assertNull(CalendarService.findEventDate(dates, Date.from(day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant())));
        assertNull(CalendarService.findEventDate(null, eventDate.getDate()));
    }
}
