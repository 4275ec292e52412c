/*
 * Checks login against the server fixture: a right email and password open MainActivity and leave
 * a token the server maps back to the member, a stored token makes a launcher start skip the form,
 * and bad input is either stopped locally or answered with the server's message. launch() starts
 * LoginActivity as the launcher does, and type() fills both fields and presses the button. Each
 * test registers a fresh address built from System.nanoTime(), so none meets an address already
 * taken.
 */
package com.zallevik;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zallevik.util.Auth;
import com.zallevik.util.SharedPreferencesFacade;
import com.zallevik.view.LoginActivity;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: log in. */
public class LoginTest extends AppTest {

    private LoginActivity launch() {
        // setup() takes the activity through creation and resume, so any redirect made at start is
        // already queued when this returns.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private static void type(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void logsInAndOpensMainActivity() {
        String email = "nick" + System.nanoTime() + "@band.example";
        server.register("The Band", "Nick", email, "pw");
        LoginActivity activity = launch();
        type(activity, email, "pw");
        // A one-slot array lets the lambda keep the intent, because getNextStartedActivity takes
        // it off the queue and a second call would return null.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(email, server.memberByToken(Auth.getToken()).get("email"));
        assertEquals(Auth.getToken(), SharedPreferencesFacade.getString(context, "atkn"));
        // Login also records this device's Firebase token in the member's pushIds list.
        assertTrue(((List<?>) server.member(email).get("pushIds")).contains(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void launcherWithStoredTokenGoesStraightToMain() {
        logIn("The Band", "Nick");
        LoginActivity activity = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mistakesShowFieldErrorsOrTheServersMessage() {
        String email = "nick" + System.nanoTime() + "@band.example";
        server.register("The Band", "Nick", email, "pw");
        LoginActivity activity = launch();

        // These checks follow the click with no wait, so the errors must be set before any
        // request: no password marks the password field, and an address with no @ marks the email
        // field.
        type(activity, email, "");
        assertNotNull(((EditText) activity.findViewById(R.id.loginPassword)).getError());
        type(activity, "nick.band.example", "pw");
        assertNotNull(((EditText) activity.findViewById(R.id.loginEmail)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, email, "wrong");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong email address or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(Auth.getToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
