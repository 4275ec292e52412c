/*
 * Checks the Members screen of a band: it lists invited members, refuses an invite with a missing
 * nickname or a bad address, sends a valid invite, and deletes a member through a confirm dialog.
 * The server fixture's band record is read after each step to see that the change reached it, and
 * the last delete is made while switching to Messages.
 */
package com.zallevik;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevik.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

public class MembersTest extends AppTest {

    @Test
    public void showsInvitesAndDeletesMembers() {
        logIn("Members Band", "Nick");
        Map<String, Object> band = server.currentBand(server.member(email), null);
        String ann = "ann" + System.nanoTime() + "@band.example";
        server.invite(band, "Ann", ann);
        MainActivity activity = startMain();
        pick(activity, R.id.nav_view_left, R.id.nav_members);
        GridView grid = activity.findViewById(R.id.gridview);
        // The grid leaves out the logged-in member: the server holds Nick and Ann but the grid
        // counts 1, and after Bob's invite the server holds 3 while the grid counts 2.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals("Ann", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.memberName)).getText().toString());

        EditText nickname = activity.findViewById(R.id.inviteeNickname);
        EditText inviteeEmail = activity.findViewById(R.id.inviteeEmail);
        inviteeEmail.setText("bob.band.example");
        activity.findViewById(R.id.sendInviteButton).performClick();
        // Both errors are read right after the click with no wait, so validation happens before
        // any request.
        assertNotNull(nickname.getError());
        assertNotNull(inviteeEmail.getError());

        String bob = "bob" + System.nanoTime() + "@band.example";
        nickname.setText("Bob");
        inviteeEmail.setText(bob);
        activity.findViewById(R.id.sendInviteButton).performClick();
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        assertEquals(3, server.members(band).size());
        assertEquals("Bob", server.member(bob).get("name"));

        // Position 0 is Ann here, as the check below that she is gone shows.
        grid.performItemClick(null, 0, 0);
        activity.findViewById(R.id.deleteMemberButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals(2, server.members(band).size());
        assertFalse(server.members(band).contains(server.member(ann)));

        // Leaving the screen while a delete runs: the Messages fetch queues behind it.
        grid.performItemClick(null, 0, 0);
        activity.findViewById(R.id.deleteMemberButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(activity, R.id.nav_view_left, R.id.nav_messages);
        // Only the Messages list is waited on, so a count of 1 means the delete of Bob had
        // finished by the time that fetch did.
        waitUntil(() -> ((ListView) activity.findViewById(R.id.messagesList)).getAdapter() != null);
        assertEquals(1, server.members(band).size());
    }
}
