/*
 * Checks the month calendar opened from the left drawer. Days with events are highlighted, and
 * tapping a day starts the day screen with that date. Events sit on the 15th and the 1st of this
 * month, and on the 1st of the same month next year. The helpers find a current-month cell by its
 * day number and read its highlighted drawable state.
 */
package com.zallevik;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.zallevik.view.calendar.CalendarDayActivity;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import bandserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends AppTest {

    /** The cell of this month's day, or null. */
    private static CalendarCellView cell(View view, int day) {
        // A depth-first search over the view tree that skips cells outside their month, so
        // adjacent months' days with the same number don't match; the first match in child order
        // is returned.
        if (view instanceof CalendarCellView) {
            CalendarCellView cell = (CalendarCellView) view;
            return cell.isCurrentMonth() && cell.getDayOfMonthTextView().getText().toString().equals(String.valueOf(day)) ? cell : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CalendarCellView found = cell(((ViewGroup) view).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean highlighted(CalendarCellView cell) {
        for (int state : cell.getDrawableState()) {
            // Highlighting shows up as this attribute in the cell's drawable state.
            if (state == R.attr.tsquare_state_highlighted) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void highlightsEventDaysAndOpensADay() {
        logIn("The Band", "Nick");
        Map<String, Object> band = server.band(Store.bandsOf(server.member(email)).get(0));
        // The 15th exists in every month, so withDayOfMonth cannot fail here.
        LocalDate day = LocalDate.now().withDayOfMonth(15);
        server.saveEvent(band, null, day.toString(), "Gig", "20:00", "", "", "gig");
        // The picker's range: the 1st of this month in, the 1st of the same month next year out.
        server.saveEvent(band, null, day.withDayOfMonth(1).toString(), "Practice", "19:00", "", "", "practice");
        server.saveEvent(band, null, day.withDayOfMonth(1).plusYears(1).toString(), "Tour", "18:00", "", "", "gig");
        MainActivity activity = startMain();
        pick(activity, R.id.nav_view_left, R.id.nav_calendar);

        CalendarPickerView picker = activity.findViewById(R.id.calendar_view);
        waitUntil(() -> {
            // The picker makes its cells only when laid out, so it is laid out on every poll while
            // the event fetch comes in.
            laidOut(picker);
            return cell(picker, 15) != null && highlighted(cell(picker, 15));
        });
        assertTrue(highlighted(cell(picker, 1)));
        // The 16th has no event, so it is not highlighted.
        assertFalse(highlighted(cell(picker, 16)));

        cell(picker, 15).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarDayActivity.class.getName(), started.getComponent().getClassName());
        Date date = (Date) started.getSerializableExtra("date");
        // The Date extra, read in the system zone, is the tapped day.
        assertEquals(day, date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
