/*
 * Checks deleting the current band from the right drawer. Cancel on the confirmation leaves the
 * band on the server, the stored current band and the running MainActivity as they were. OK
 * deletes the band on the server, after which a new MainActivity takes the old one's place and
 * shows the band that is left.
 */
package com.zallevik;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.zallevik.util.Auth;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DeleteBandTest extends AppTest {

    @Test
    public void deletesCurrentBandOnOkOnly() {
        logIn("Kept Band", "Nick");
        // A second band is added and made current, so the band being deleted is not the member's
        // first.
        String doomed = (String) server.addBand(server.member(email), "Doomed Band").get("url");
        Auth.saveCurrentBandUrl(context, doomed);
        MainActivity activity = startMain();
        assertEquals("Doomed Band", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        pick(activity, R.id.nav_view_right, R.id.nav_delete_band);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel shows no toast.
        assertNull(ShadowToast.getLatestToast());
        assertNotNull(server.band(doomed));
        assertEquals(doomed, Auth.getCurrentBandUrl());
        // The same MainActivity instance is still current, so cancel did not start a new one.
        assertEquals(activity, MainActivity.INSTANCE);

        pick(activity, R.id.nav_view_right, R.id.nav_delete_band);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting runs in the background and ends with a new MainActivity, which is polled for.
        waitUntil(() -> MainActivity.INSTANCE != activity);
        assertNull(server.band(doomed));
        TextView title = MainActivity.INSTANCE.findViewById(R.id.toolbar_title);
        // The band that is left becomes the one shown.
        waitUntil(() -> title.getText().toString().equals("Kept Band"));
    }
}
