package com.zallevik;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zallevik.util.Auth;
import com.zallevik.util.SharedPreferencesFacade;
import com.zallevik.view.LoginActivity;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: log out. */
public class LogoutTest extends AppTest {

    @Test
    public void logoutClearsTokenAndClosesScreens() {
        logIn("The Band", "Nick");
        MainActivity activity = startMain();
        // The Messages screen's first fetch ends first, so no fetch is refused for the cleared token.
        waitUntil(() -> ((ListView) activity.findViewById(R.id.messagesList)).getAdapter() != null);

        pick(activity, R.id.nav_view_left, R.id.nav_logout);

        assertNull(Auth.getToken());
        assertNull(SharedPreferencesFacade.getString(context, "atkn"));
        assertTrue(activity.isFinishing());
        // The launcher start now shows the login form instead of going to MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginForm).getVisibility());
    }
}
