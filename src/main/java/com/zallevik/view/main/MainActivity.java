/*
 * Hosts the main screen: a toolbar, a left drawer and a right drawer, plus a fragment container.
 * onCreate also publishes itself and the locale region as static state, checks Google Play
 * Services, and reuses a cached GCM registration id or registers in the background. It then starts
 * RefreshAllCachesTask with itself as the callback. When Play Services is unavailable, onCreate
 * returns before that task starts. onCacheRefreshComplete fills the toolbar title and the left
 * drawer header from the refreshed band and member data, shows MessagesFragment, adds one
 * right-drawer entry per band, and starts file synchronisation on a separate thread.
 */
package com.zallevik.view.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zallevik.R;
import com.zallevik.service.Service;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.band.BandService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.service.files.FileSynchronizer;
import com.zallevik.service.profile.ProfileService;
import com.zallevik.task.RefreshAllCachesTask;
import com.zallevik.task.RefreshAllCachesTaskCallback;
import com.zallevik.util.Auth;
import com.zallevik.util.SharedPreferencesFacade;
import com.zallevik.view.main.navigation.LeftDrawerToggle;
import com.zallevik.view.main.navigation.LeftNavItemSelectListener;
import com.zallevik.view.main.navigation.RightDrawerToggle;
import com.zallevik.view.main.navigation.RightNavItemSelectListener;
import com.zallevik.view.messages.MessagesFragment;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.material.navigation.NavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity
        implements RefreshAllCachesTaskCallback {

    private final String TAG = getClass().getSimpleName();
    /**
     * Static reference to the latest created instance, assigned at the start of onCreate.
     */
    public static AppCompatActivity INSTANCE;
    public static final String PROPERTY_EMAIL_ADDRESS = "emailAddress";
    private ProfileService profileService = new ProfileService();
    private AtomicInteger msgId = new AtomicInteger();
    private GoogleCloudMessaging gcm;
    /**
     * Sender id passed to gcm.register when a new registration is needed.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private Context context;
    /**
     * Request code handed to the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Static so other code can read it; it is written on the UI thread in onCreate and on a worker
     * thread by RegisterGMSTask.
     */
    public static String regid;
    private DrawerLayout drawerLayout;
    private NavigationView leftNavigationView;

    private NavigationView rightNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        INSTANCE = this;
        // Upper-cased country code of the default locale, for example "US" for an en_US locale.
        Service.region = Locale.getDefault().getCountry().toUpperCase();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.nav_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        leftNavigationView = findViewById(R.id.nav_view_left);
        leftNavigationView.setNavigationItemSelectedListener(new LeftNavItemSelectListener(this, drawerLayout));

        // syncState aligns the toggle's indicator with the drawer's current open or closed state.
        LeftDrawerToggle leftDrawerToggle = new LeftDrawerToggle(this, drawerLayout, toolbar);
        drawerLayout.addDrawerListener(leftDrawerToggle);
        leftDrawerToggle.syncState();

        rightNavigationView = findViewById(R.id.nav_view_right);
        rightNavigationView.setNavigationItemSelectedListener(new RightNavItemSelectListener(this, drawerLayout));

        RightDrawerToggle rightDrawerToggle = new RightDrawerToggle(this, drawerLayout, toolbar);
        drawerLayout.addDrawerListener(rightDrawerToggle);
        rightDrawerToggle.syncState();

        context = getApplicationContext();
        // Returning here skips both GCM registration and the cache refresh, so
        // onCacheRefreshComplete is not triggered by this onCreate.
        if (!checkPlayServices()) {
            Log.i(TAG, "No valid Google Play Services APK found.");
            return;
        }

        gcm = GoogleCloudMessaging.getInstance(this);
        // Returns an empty string both when nothing is stored and when the stored id belongs to an
        // older app version.
        regid = getRegistrationId(context);

        // An empty id triggers a background registration; the log line below still runs, with the
        // empty value.
        if (regid.isEmpty()) {
            registerInBackground();
        }
        Log.i(TAG, "regid found [" + regid + "]");

        // This activity is both the context and the callback, so onCacheRefreshComplete runs once
        // the refresh finishes.
        RefreshAllCachesTask task = new RefreshAllCachesTask(this, this);
        task.execute();
    }

    @Override
    public void onBackPressed() {
        // Only the right drawer, at the END gravity, is closed on back; every other case falls
        // through to the default back handling.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The result is ignored here, so an unresolved recoverable error shows its dialog again on
        // each resume.
        checkPlayServices();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.logout) {
            // After logout this activity is finished so it is not left on the back stack.
            Auth.logout(this);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            // False in both failure cases: a recoverable error shows a dialog, while an
            // unsupported device also finishes the activity.
            return false;
        }
        return true;
    }

    private String getRegistrationId(Context context) {
        String registrationId = SharedPreferencesFacade.getString(context, PROPERTY_REG_ID,
                "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        int registeredVersion = SharedPreferencesFacade.getInt(context, PROPERTY_APP_VERSION);
        int currentVersion = getAppVersion(context);
        // Example: an id stored under versionCode 12 is discarded when the app now reports 13,
        // which forces a fresh registration.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The versionCode of this installed package, compared against the value stored with
            // the registration id.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsService.exception(e);
            // Looking up this app's own package name is expected to succeed, so a failure is
            // logged and rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
        // The three null arguments are never read by doInBackground.
        new RegisterGMSTask().execute(null, null, null);
    }

    private class RegisterGMSTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String msg = "";
            try {
                // gcm is normally set in onCreate; this lazily creates it, using the application
                // context, if it is still null.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // A blocking network call, which is why this runs in doInBackground.
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;
                sendRegistrationIdToBackend();
                // Storing comes after a successful register; an IOException skips both the report
                // and the store, so the next launch tries to register again.
                storeRegistrationId(context, regid);
            } catch (IOException ex) {
                AnalyticsService.exception(ex);
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            // The outcome is only logged, whether it is success or error text.
            Log.i(TAG, "onPostExecute [" + msg + "]");
        }
    }

    @Override
    public void onCacheRefreshComplete() {
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(BandService.getBandInfo().getName());

        String userEmail = ProfileService.getCurrentMember().getEmail();
        // The picture address is built from the band's url and the member's email; the placeholder
        // drawable shows until Glide finishes loading or if the load fails.
        String profileImageUrl = String.format("https://media.example/profile/%s/%s.jpg",
                BandService.getBandInfo().getUrl(), userEmail);
        CircleImageView profileImageView = leftNavigationView.getHeaderView(0).findViewById(R.id.nav_header_profile_image);
        Glide.with(context).load(profileImageUrl)
                .placeholder(R.drawable.profile2)
                .into(profileImageView);
        TextView navigationHeaderNickname = leftNavigationView.getHeaderView(0).findViewById(R.id.nav_header_nickname);
        navigationHeaderNickname.setText(ProfileService.getCurrentMember().getName());
        TextView navigationMemberEmail = leftNavigationView.getHeaderView(0).findViewById(R.id.nav_header_email);
        navigationMemberEmail.setText(ProfileService.getCurrentMember().getEmail());

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new MessagesFragment()).commit();
        leftNavigationView.setCheckedItem(R.id.nav_messages);

        List<String> bandUrls = ProfileService.getCurrentMember().getBandUrls();
        if (bandUrls != null) {
            for (String bandData : bandUrls) {
                // Each entry must contain a "|" because index 1 is read. Example: "Name|x" gives
                // the title "Name" and stores "x" as the condensed title.
                String[] splitData = bandData.split("\\|");
                Menu menu = rightNavigationView.getMenu();
                // Every band item is added to group nav_refer_right with the same item id 123 and
                // order 0.
                MenuItem menuItem = menu.add(R.id.nav_refer_right, 123, 0, splitData[0]);
                menuItem.setIcon(R.drawable.members_icon);
                menuItem.setTitleCondensed(splitData[1]);
            }
        }
        // Synchronisation runs on its own thread so it stays off the UI thread; a ServiceException
        // is only reported to analytics.
        Thread t = new Thread(() -> {
            try {
                new FileSynchronizer().syncAllFiles(context);
            } catch (ServiceException e) {
                AnalyticsService.exception(e);
                AnalyticsService.log(AnalyticsService.Message.EXCEPTION_SYNCING_FILES);
            }
        });
        t.start();
    }

    private void sendRegistrationIdToBackend() {
        Log.i(TAG, "Sending regid to server [" + regid + "]");
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Storing the current versionCode with the id lets getRegistrationId discard the id after
        // an app update.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);

        SharedPreferencesFacade.saveString(context, PROPERTY_REG_ID, regId);
        SharedPreferencesFacade.saveInt(context, PROPERTY_APP_VERSION, appVersion);
    }
}
