/*
 * Drives the add-band screen from the right drawer. An empty name is refused with a field error. A
 * named band is then created on the server and MainActivity is started again for it. The test
 * checks that the server stored the band with the logged-in member first, and that the new
 * activity's toolbar shows the new name.
 */
package com.zallevik;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevik.util.Auth;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AddBandTest extends AppTest {

    @Test
    public void addsBandAndShowsIt() {
        logIn("Old Band", "Nick");
        MainActivity activity = startMain();
        pick(activity, R.id.nav_view_right, R.id.nav_add_band);
        EditText name = activity.findViewById(R.id.add_band_name);
        activity.findViewById(R.id.addBandButton).performClick();
        // The first click comes with an empty name, so only the field error is expected.
        assertNotNull(name.getError());

        name.setText("New Band");
        activity.findViewById(R.id.addBandButton).performClick();
        // Leaving the screen before the answer still opens the new band.
        pick(activity, R.id.nav_view_left, R.id.nav_messages);
        // MainActivity is started only after the server answers, so the start is polled for rather
        // than read at once.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Map<String, Object> band = server.band(Auth.getCurrentBandUrl());
        assertEquals("New Band", band.get("name"));
        // The member who made the band is its first member.
        assertEquals(server.member(email), server.members(band).get(0));

        // Robolectric only records the started intent, so the test builds the activity from that
        // intent itself to see what it shows.
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TextView title = shown.findViewById(R.id.toolbar_title);
        waitUntil(() -> title.getText().toString().equals("New Band"));
    }
}
