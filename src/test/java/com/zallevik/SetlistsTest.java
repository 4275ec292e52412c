/*
 * Checks the Setlists screen of a band: it lists existing setlists, refuses an empty title, adds a
 * new one, opens a setlist on tap, and deletes one after a long press and a confirm dialog. The
 * band's setlists list from the server fixture is read after each step, and the last delete is
 * made while switching to Messages.
 */
package com.zallevik;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevik.view.main.MainActivity;
import com.zallevik.view.setlists.SetlistActivityRecycled;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SetlistsTest extends AppTest {

    @Test
    public void addsOpensAndDeletesSetlists() {
        logIn("Setlists Band", "Nick");
        Map<String, Object> band = server.currentBand(server.member(email), null);
        long first = (Long) server.addSetlist(band, "First Gig").get("id");
        // Later size and title checks read this same list, so it must be the server's own list and
        // not a copy.
        List<Map<String, Object>> setlists = (List<Map<String, Object>>) band.get("setlists");
        MainActivity activity = startMain();
        pick(activity, R.id.nav_view_left, R.id.nav_setlists);
        GridView grid = activity.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals("First Gig", ((TextView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.setlistTitle)).getText().toString());

        EditText title = activity.findViewById(R.id.newSetlistName);
        activity.findViewById(R.id.addSetlistButton).performClick();
        // The error is read with no wait, before any request.
        assertNotNull(title.getError());
        title.setText("Second Gig");
        activity.findViewById(R.id.addSetlistButton).performClick();
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Second Gig", setlists.get(1).get("title"));

        grid.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetlistActivityRecycled.class.getName(), opened.getComponent().getClassName());
        // Position 0 is "First Gig", so its id must arrive as the setlistId extra.
        assertEquals(first, opened.getLongExtra("setlistId", 0));

        // A long press selects the setlist for deletion, while a plain tap opens it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        activity.findViewById(R.id.deleteSetlistButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals(1, setlists.size());
        assertEquals("Second Gig", setlists.get(0).get("title"));

        // Leaving the screen while a delete runs: the Messages fetch queues behind it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        activity.findViewById(R.id.deleteSetlistButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(activity, R.id.nav_view_left, R.id.nav_messages);
        // Only the Messages list is waited on, so an empty list means the last delete had finished
        // by the time that fetch did.
        waitUntil(() -> ((ListView) activity.findViewById(R.id.messagesList)).getAdapter() != null);
        assertEquals(0, setlists.size());
    }
}
