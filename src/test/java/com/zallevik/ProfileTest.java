/*
 * Checks the Profile screen: it shows the member's nickname and email, refuses an empty nickname,
 * saves a new one to the server, and uploads a picture chosen through the picker to the band's
 * profile path on the media host.
 */
package com.zallevik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevik.view.main.MainActivity;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    @Test
    public void savesNicknameAndUploadsPicture() {
        logIn("Profile Band", "Nick");
        // The wait below watches this map change, so it relies on it being the server's own record
        // and not a copy.
        Map<String, Object> member = server.member(email);
        MainActivity activity = startMain();
        pick(activity, R.id.nav_view_left, R.id.nav_profile);
        EditText nickname = activity.findViewById(R.id.profileNickname);
        assertEquals("Nick", nickname.getText().toString());
        assertEquals(email, ((TextView) activity.findViewById(R.id.profileEmail)).getText().toString());

        nickname.setText("");
        activity.findViewById(R.id.profileSaveButton).performClick();
        assertNotNull(nickname.getError());
        nickname.setText("Zoë");
        activity.findViewById(R.id.profileSaveButton).performClick();
        waitUntil(() -> "Zoë".equals(member.get("name")));

        activity.findViewById(R.id.profileChooseImageButton).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        Uri uri = Uri.parse("content://media/me.jpg");
        byte[] jpg = {9, 8, 7};
        // When the app reads this content URI, it gets these 3 bytes.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpg));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Files on the server fixture are keyed by host and path, without the scheme.
        String file = "media.example/profile/" + server.currentBand(member, null).get("url") + "/" + email + ".jpg";
        waitUntil(() -> server.file(file) != null);
        assertArrayEquals(jpg, (byte[]) server.file(file).get("bytes"));
    }
}
