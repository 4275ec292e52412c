package com.zallevik;

import android.content.Intent;
import android.widget.EditText;

import com.zallevik.util.Auth;
import com.zallevik.view.LoginActivity;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void logsInAndOpensMainActivity() {
        server.register("The Band", "Nick", "nick@band.example", "pw");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((EditText) activity.findViewById(R.id.loginEmail)).setText("nick@band.example");
        ((EditText) activity.findViewById(R.id.loginPassword)).setText("pw");
        activity.findViewById(R.id.loginButton).performClick();
        waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null || false);
        assertNotNull(Auth.getToken());
    }
}
