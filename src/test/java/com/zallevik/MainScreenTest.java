/*
 * Checks what MainActivity shows after login for a member of two bands: the first band's name in
 * the toolbar, the nickname and email in the left drawer header, every band in the right drawer,
 * and Messages as the opening screen. It also checks two background jobs: the push registration id
 * is saved in shared preferences, and a profile picture the server holds for the member is
 * downloaded into the app's files directory.
 */
package com.zallevik;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.material.navigation.NavigationView;
import com.zallevik.util.SharedPreferencesFacade;
import com.zallevik.view.main.MainActivity;
import com.zallevik.view.messages.MessagesFragment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bandserver.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: the main screen after login. */
public class MainScreenTest extends AppTest {

    @Test
    public void showsBandMemberBandsMessagesAndSyncsFiles() throws Exception {
        logIn("The Band", "Nick");
        Map<String, Object> member = server.member(email);
        server.addBand(member, "Second Band");
        // Index 0 is still "The Band" after addBand, as the map check below confirms.
        String bandUrl = Store.bandsOf(member).get(0);
        byte[] picture = {1, 2, 3, 4};
        String path = "/profile/" + bandUrl + "/" + email + ".jpg";
        Map<String, Object> file = server.putFile("media.example", path, "https://media.example" + path, "image/jpeg", picture);

        MainActivity activity = startMain();

        assertEquals("The Band", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        NavigationView left = activity.findViewById(R.id.nav_view_left);
        assertEquals("Nick", ((TextView) left.getHeaderView(0).findViewById(R.id.nav_header_nickname)).getText().toString());
        assertEquals(email, ((TextView) left.getHeaderView(0).findViewById(R.id.nav_header_email)).getText().toString());

        Menu right = ((NavigationView) activity.findViewById(R.id.nav_view_right)).getMenu();
        Map<String, String> bands = new HashMap<>();
        for (int i = 0; i < right.size(); i++) {
            MenuItem item = right.getItem(i);
            // Only items in the nav_refer_right group are bands; each carries the band name as its
            // title and the band url as its condensed title, which this map pairs up.
            if (item.getGroupId() == R.id.nav_refer_right) {
                bands.put(item.getTitle().toString(), item.getTitleCondensed().toString());
            }
        }
        List<String> urls = Store.bandsOf(member);
        // Map equality ignores order, so this checks which bands are listed, not the order they
        // appear in.
        assertEquals(Map.of("The Band", urls.get(0), "Second Band", urls.get(1)), bands);

        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessagesFragment);
        assertEquals(R.id.nav_messages, left.getCheckedItem().getItemId());

        // The comparison only holds if register() hands the test the same id the app stored under
        // "registration_id".
        String registrationId = GoogleCloudMessaging.getInstance(context).register();
        waitUntil(() -> registrationId.equals(SharedPreferencesFacade.getString(context, "registration_id")));

        // The local copy is named after the server file's timestamp, and the wait for its full
        // length of 4 bytes comes before reading it.
        File local = new File(context.getFilesDir(), String.valueOf(file.get("timestamp")));
        waitUntil(() -> local.length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(local.toPath()));
    }
}
