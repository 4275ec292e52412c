/*
 * Checks the availability table reached from the left drawer. It shows 24 months starting with the
 * current one, a name column per member, and an icon per member per day. Each tap on the own
 * member's icon for a day moves it to the next state and writes that state to the server. A second
 * test calls the private model builder through reflection. It checks the month and day structure,
 * and that unavailable overrides available for a date listed as both. waitForTasks lets the
 * background fetches finish before the table or model is read.
 */
package com.zallevik;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallevik.model.MemberAvailability;
import com.zallevik.service.availability.AvailabilityService;
import com.zallevik.util.Json;
import com.zallevik.view.availability.model.AvailabilityMonth;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import bandserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AvailabilityTest extends AppTest {

    /**
     * Icon glyphs shown in the day cells; they are compared only as characters.
     */
    private static final String TICK = "\uf058", CROSS = "\uf057", QUESTION = "\uf059";

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Waits until the AsyncTasks started so far are done (they run one at a time): a fetch rebuilds
     * the shared model the table is drawn from.
     */
    private static void waitForTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks in order, so this marker runs only after every task queued
        // before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        // Idling afterwards runs the results those tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsMonthsAndCyclesOwnDay() {
        logIn("The Band", "Nick");
        Map<String, Object> band = server.band(Store.bandsOf(server.member(email)).get(0));
        // invite returns the new member, whose email keys the second member's entries.
        String olga = server.invite(band, "Olga", "o" + System.nanoTime() + "@band.example").get("email").toString();
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // On the 1st the own member is available and Olga unavailable; the 2nd has no entry for
        // either, so it shows question marks.
        server.setAvailability(band, email, first.toString(), "available");
        server.setAvailability(band, olga, first.toString(), "unavailable");
        MainActivity activity = startMain();
        pick(activity, R.id.nav_view_left, R.id.nav_availability);

        waitForTasks();
        RecyclerView months = activity.findViewById(R.id.my_recycler_view);
        laidOut(months);
        assertEquals(24, months.getAdapter().getItemCount());
        ViewGroup month = (ViewGroup) months.getChildAt(0);
        DateTimeFormatter header = DateTimeFormatter.ofPattern("MMMM yyyy");
        assertEquals(first.format(header), text(month.getChildAt(0)));
        // A month's second child holds the names column and the days list; in the names column,
        // child 0 comes before the members, who follow from child 1 in the order they joined.
        ViewGroup names = (ViewGroup) ((ViewGroup) month.getChildAt(1)).getChildAt(0);
        assertEquals("Nick", text(names.getChildAt(1)));
        assertEquals("Olga", text(names.getChildAt(2)));
        RecyclerView days = (RecyclerView) ((ViewGroup) month.getChildAt(1)).getChildAt(1);
        // In a day row, child 0 is the day number, and children 2 and 3 are the icons in the same
        // member order as the names.
        ViewGroup day1 = (ViewGroup) days.getChildAt(0);
        ViewGroup day2 = (ViewGroup) days.getChildAt(1);
        assertEquals("1", text(day1.getChildAt(0)));
        assertEquals(TICK, text(day1.getChildAt(2)));
        assertEquals(CROSS, text(day1.getChildAt(3)));
        assertEquals(QUESTION, text(day2.getChildAt(2)));

        // Own icon on the 2nd: unknown -> available -> unavailable -> unknown, kept by the server.
        String second = first.plusDays(1).toString();
        View own = day2.getChildAt(2);
        own.performClick();
        // Each tap sends the next state, so the server is polled before the icon is checked.
        waitUntil(() -> "available".equals(server.availability(band).get(email).get(second)));
        assertEquals(TICK, text(own));
        own.performClick();
        waitUntil(() -> "unavailable".equals(server.availability(band).get(email).get(second)));
        assertEquals(CROSS, text(own));
        own.performClick();
        // The third tap returns to unknown, which removes the date from the server instead of
        // storing a value.
        waitUntil(() -> !server.availability(band).get(email).containsKey(second));
        // The question mark is checked only after the queued tasks have rebuilt the table's model.
        waitForTasks();
        assertEquals(QUESTION, text(own));
        // Taps change only the own member's entries.
        assertNull(server.availability(band).get(olga).get(second));

        // Position 23 is the last month, 23 months after the current one.
        months.scrollToPosition(23);
        laidOut(months);
        assertEquals(first.plusMonths(23).format(header),
                text(((ViewGroup) months.getChildAt(months.getChildCount() - 1)).getChildAt(0)));
    }

    /** Rules of the model the table is drawn from: unavailable wins, 24 months, day keys from 0. */
    @Test
    public void modelRules() throws Exception {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String both = first.plusMonths(1).plusDays(4).toString();
        // One member is available on the 1st of this month and on the 5th of next month, and also
        // unavailable on that 5th.
        MemberAvailability[] answer = Json.fromJson("[{\"email\":\"a@b.example\",\"name\":\"A\",\"available\":[\""
                + both + "\",\"" + first + "\"],\"unavailable\":[\"" + both + "\"]}]", MemberAvailability[].class);
        // The builder is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method build = AvailabilityService.class.getDeclaredMethod("buildAvailabilityModel", List.class);
        build.setAccessible(true);
        build.invoke(null, Arrays.asList(answer));

        List<AvailabilityMonth> months = AvailabilityService.getAvailabilityModel().getAvailabilityMonths();
        assertEquals(24, months.size());
        // Month 1 is next month and day index 4 is its 5th, since day keys start at 0; the listed
        // unavailability wins over the availability.
        assertEquals("unavailable", months.get(1).getDays().get(4).getMemberAvailabilities().get("a@b.example"));
        AvailabilityMonth.Day day1 = months.get(0).getDays().get(0);
        assertEquals("1", day1.getDayNumber());
        assertEquals(first.toString(), day1.getDateString());
        assertEquals("available", day1.getMemberAvailabilities().get("a@b.example"));
        // A month holds one entry per calendar day, e.g. 30 for April, whose last index, 29, is
        // dated the 30th.
        assertEquals(first.lengthOfMonth(), months.get(0).getDays().size());
        assertEquals(first.withDayOfMonth(first.lengthOfMonth()).toString(),
                months.get(0).getDays().get(first.lengthOfMonth() - 1).getDateString());
        // Month 23 begins on the 1st of the month 23 months ahead.
        assertEquals(first.plusMonths(23).toString(), months.get(23).getDays().get(0).getDateString());
    }
}
