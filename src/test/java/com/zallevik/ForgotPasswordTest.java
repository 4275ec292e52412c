/*
 * Checks the password reminder form, reached through the login screen's link. A known email gets a
 * reminder recorded by the server and a dialog whose OK starts the login screen. An address
 * without "@" gets a field error. An unknown address gets a dialog, while the form stays shown and
 * no reminder is recorded.
 */
package com.zallevik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zallevik.view.ForgotPasswordActivity;
import com.zallevik.view.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: password reminder. */
public class ForgotPasswordTest extends AppTest {

    /** Opens ForgotPasswordActivity from the login form's link, types the email and sends. */
    private ForgotPasswordActivity send(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        login.findViewById(R.id.forgotPasswordLink).performClick();
        // The form is built from the intent the link started.
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.yourEmail)).setText(email);
        activity.findViewById(R.id.sendPasswordReminderButton).performClick();
        return activity;
    }

    private static String latestDialogMessage() {
        // The dialog comes after the server answers, so it is polled for.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void sendsReminderAndOkOpensLogin() {
        // nanoTime makes the address unique, so reminders left by other tests cannot match it.
        String email = "forgot" + System.nanoTime() + "@band.example";
        server.register("The Band", "Nick", email, "pw");
        ForgotPasswordActivity activity = send(email);

        assertEquals("A password reminder has been sent to " + email + ".", latestDialogMessage());
        assertTrue(server.reminders().contains(email));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badOrUnknownEmailIsRefused() {
        ForgotPasswordActivity activity = send("nobody.band.example");
        // An address without "@" is refused at the field.
        assertNotNull(((EditText) activity.findViewById(R.id.yourEmail)).getError());

        String email = "nobody" + System.nanoTime() + "@band.example";
        ((EditText) activity.findViewById(R.id.yourEmail)).setText(email);
        activity.findViewById(R.id.sendPasswordReminderButton).performClick();
        assertEquals("No member has the email address " + email + ".", latestDialogMessage());
        // After the refusal the form is visible again for another try.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form).getVisibility());
        assertFalse(server.reminders().contains(email));
    }
}
