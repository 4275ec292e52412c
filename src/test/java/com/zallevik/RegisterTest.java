/*
 * Checks band registration from the form reached through the login screen: a filled form creates a
 * member with the nickname and a band with the given name, stores a token, records the device's
 * Firebase token and opens MainActivity. An empty band name is refused on the spot, and an email
 * already in use is refused by the server, whose message is shown while the form stays up. type()
 * always uses the password "pw" and presses the button.
 */
package com.zallevik;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zallevik.util.Auth;
import com.zallevik.view.LoginActivity;
import com.zallevik.view.RegisterActivity;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import bandserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: register a band. */
public class RegisterTest extends AppTest {

    /** Opens RegisterActivity from the login form's link, as a user does. */
    private RegisterActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        login.findViewById(R.id.goToRegisterLink).performClick();
        // RegisterActivity is built from the intent the login link started, so it gets whatever
        // extras the app itself sends.
        return Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity activity, String band, String nickname, String email) {
        ((EditText) activity.findViewById(R.id.bandName)).setText(band);
        ((EditText) activity.findViewById(R.id.yourNickname)).setText(nickname);
        ((EditText) activity.findViewById(R.id.yourEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.yourPassword)).setText("pw");
        activity.findViewById(R.id.registerButton).performClick();
    }

    @Test
    public void registersBandAndOpensMainActivity() {
        String email = "reg" + System.nanoTime() + "@band.example";
        RegisterActivity activity = open();
        type(activity, "New Band", "Ann", email);
        Intent[] started = new Intent[1];
        // The one-slot array keeps the intent, since getNextStartedActivity removes it and a
        // second call would return null.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        Map<String, Object> member = server.memberByToken(Auth.getToken());
        assertEquals(email, member.get("email"));
        assertEquals("Ann", member.get("name"));
        assertEquals("New Band", server.band(Store.bandsOf(member).get(0)).get("name"));
        assertTrue(((List<?>) member.get("pushIds")).contains(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void emptyBandNameOrTakenEmailIsRefused() {
        String email = "taken" + System.nanoTime() + "@band.example";
        server.register("Old Band", "Bob", email, "secret");
        RegisterActivity activity = open();

        // The error is read with no wait, so it is set before any request.
        type(activity, "", "Ann", "ann@band.example");
        assertNotNull(((EditText) activity.findViewById(R.id.bandName)).getError());

        type(activity, "New Band", "Ann", email);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("That email address is already registered.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registrationForm).getVisibility());
        // The progress view is hidden again once the refusal arrives.
        assertEquals(View.GONE, activity.findViewById(R.id.regisrationProgress).getVisibility());
        assertNull(Auth.getToken());
        // The refused attempt adds no band to the existing member, who keeps only "Old Band".
        assertEquals(1, Store.bandsOf(server.member(email)).size());
    }
}
