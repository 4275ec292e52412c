/*
 * Walks the calendar-day flow end to end. The day screen opens the event form, which rejects an
 * empty title and then an empty time. A full save then stores the event on the server under that
 * date and marks the calendar to reload. The day screen is stopped while the form is open and
 * restarted afterwards, so the row it shows comes from its reload on return. Tapping that row
 * reopens the form for editing, and saving there replaces the stored event instead of adding a
 * second one.
 */
package com.zallevik;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zallevik.view.calendar.CalendarDayActivity;
import com.zallevik.view.calendar.CalendarDayAddEventActivity;
import com.zallevik.view.calendar.CalendarFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import bandserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddEventTest extends AppTest {

    @Test
    public void addsAndEditsAnEventFromTheDay() {
        logIn("The Band", "Nick");
        Map<String, Object> band = server.band(Store.bandsOf(server.member(email)).get(0));
        server.addSetlist(band, "Summer set");
        // Two setlists are added so the chosen one sits at spinner position 1 rather than the
        // default 0; the second one's id is what the event must carry.
        String setlist = server.addSetlist(band, "Winter set").get("id").toString();
        LocalDate day = LocalDate.now().plusDays(3);
        startMain();
        // The date extra is the day's start in the system zone, while the server keys events by
        // day.toString(), e.g. "2030-05-10".
        ActivityController<CalendarDayActivity> dayController = Robolectric.buildActivity(CalendarDayActivity.class,
                new Intent().putExtra("date", Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()))).setup();
        CalendarDayActivity dayActivity = dayController.get();

        dayActivity.findViewById(R.id.addEventButton).performClick();
        Intent add = shadowOf(dayActivity).getNextStartedActivity();
        assertEquals(CalendarDayAddEventActivity.class.getName(), add.getComponent().getClassName());
        // Pausing and stopping the day activity puts it where it would be behind the form, so the
        // later restart().resume() plays the return to it.
        dayController.pause().stop();
        CalendarDayAddEventActivity form = Robolectric.buildActivity(CalendarDayAddEventActivity.class, add).setup().get();
        EditText title = form.findViewById(R.id.eventTitle);
        EditText time = form.findViewById(R.id.eventTime);

        // Mistakes: an empty title, then an empty time.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertNotNull(title.getError());
        title.setText("Gig");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertNotNull(time.getError());
        // A failed check leaves the form open.
        assertFalse(form.isFinishing());

        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting the time and pressing the positive button runs the picker's callback, which
        // fills the time field; the server then gets "20:30".
        picker.updateTime(20, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) form.findViewById(R.id.eventNotes)).setText("Bring amps");
        ((Spinner) form.findViewById(R.id.setListSelect)).setSelection(1);
        // The flag is cleared first so that the later assertTrue shows that this save set it.
        CalendarFragment.calendarStale = false;
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The save runs in the background: the form finishing and the server holding the date key
        // are both polled.
        waitUntil(() -> form.isFinishing() && server.events(band).containsKey(day.toString()));
        List<Map<String, Object>> stored = server.events(band).get(day.toString());
        assertEquals("Gig", stored.get(0).get("name"));
        assertEquals("20:30", stored.get(0).get("time"));
        assertEquals("Bring amps", stored.get(0).get("notes"));
        assertEquals(setlist, stored.get(0).get("setlist"));
        // No type is chosen in this test, so "gig" is what the form sends by default.
        assertEquals("gig", stored.get(0).get("type"));
        // The calendar is marked to reload; the day reloads when it is back.
        assertTrue(CalendarFragment.calendarStale);
        dayController.restart().resume();
        ListView list = dayActivity.findViewById(R.id.eventsList);
        // The list makes rows only when laid out, so laidOut runs on every poll until the reloaded
        // event's row appears.
        waitUntil(() -> laidOut(list).getChildCount() == 1);

        // A tap opens it for editing, its linked setlist selected; the save replaces it.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        CalendarDayAddEventActivity edit = Robolectric.buildActivity(CalendarDayAddEventActivity.class,
                shadowOf(dayActivity).getNextStartedActivity()).setup().get();
        // Position 1 is "Winter set", the setlist the stored event points to.
        assertEquals(1, ((Spinner) edit.findViewById(R.id.setListSelect)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.eventTitle)).setText("Café gig");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitUntil(() -> "Café gig".equals(server.events(band).get(day.toString()).get(0).get("name")));
        // Still one event on the day, so the edit replaced it.
        assertEquals(1, server.events(band).get(day.toString()).size());
        assertEquals(setlist, server.events(band).get(day.toString()).get(0).get("setlist"));
    }
}
