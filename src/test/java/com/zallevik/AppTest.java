package com.zallevik;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

import com.zallevik.util.Auth;
import com.zallevik.view.main.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import bandserver.BandServer;
import bandserver.Store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs under Robolectric against the stand-in band server (started
 * once per JVM), each test with a band and member of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final Store server;

    static {
        BandServer.start();
        server = BandServer.state();
    }

    protected Context context;
    protected String email;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        Auth.saveToken(context, null);
        Auth.saveCurrentBandUrl(context, null);
    }

    /** Registers a new band with its first member on the server and stores the token as a log-in does. */
    protected String logIn(String band, String nickname) {
        email = "m" + System.nanoTime() + "@band.example";
        String token = server.register(band, nickname, email, "secret");
        Auth.saveToken(context, token);
        return token;
    }

    /** Starts MainActivity as a log-in does and waits until its caches are refreshed (the toolbar shows the band). */
    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.toolbar_title);
        waitUntil(() -> title.getText().length() > 0);
        return activity;
    }

    /** Picks an item of a drawer's menu (R.id.nav_view_left or nav_view_right) as a tap does. */
    protected static void pick(MainActivity activity, int navigationView, int item) {
        NavigationView view = activity.findViewById(navigationView);
        view.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays the view out on a 480x800 screen, so that a list makes its rows. */
    protected static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /** The text of the TextView with that id in the row. */
    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the main looper and lets background work go on until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
