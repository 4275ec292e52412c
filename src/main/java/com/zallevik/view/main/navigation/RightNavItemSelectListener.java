/*
 * Handles taps in the right drawer's band menu. Add band shows AddBandFragment in
 * fragment_container. Delete band asks for confirmation, then deletes on a worker thread, clears
 * the saved band URL and starts RefreshAllCachesTask. Any other item counts as a band whose URL
 * sits in its condensed title; that URL is saved as current and the caches are refreshed. When a
 * refresh finishes, onCacheRefreshComplete recreates the main activity so it reloads for the
 * current band.
 */
package com.zallevik.view.main.navigation;

import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zallevik.R;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.band.BandService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.task.RefreshAllCachesTask;
import com.zallevik.task.RefreshAllCachesTaskCallback;
import com.zallevik.util.Alerts;
import com.zallevik.util.Auth;
import com.zallevik.util.Toaster;
import com.zallevik.view.main.MainActivity;
import com.zallevik.view.messages.AddBandFragment;
import com.google.android.material.navigation.NavigationView;

public class RightNavItemSelectListener implements NavigationView.OnNavigationItemSelectedListener , RefreshAllCachesTaskCallback {

    private AppCompatActivity activity;
    private DrawerLayout drawerLayout;

    public RightNavItemSelectListener(AppCompatActivity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_add_band:
                this.activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new AddBandFragment()).commit();
                break;
            case R.id.nav_delete_band:
                // The band name is fetched twice, once for the dialog title and once for its
                // message.
                Alerts.okOrCancelWithListener(
                        String.format("Delete \"%s\"?", BandService.getBandInfo().getName()),
                        String.format("Are you sure you want to permanently delete \"%s\"? All messages, set-lists, " +
                                "songs and calendar entries for this band will be lost in time... like tears in the rain.",
                                BandService.getBandInfo().getName()), activity,
                        (DialogInterface dialog, int which) -> {
                            // The toast appears at once on the UI thread, before the slow delete
                            // starts.
                            Toaster.toast("Deleting Band", activity);
                            // The service call runs off the UI thread, and both outcomes are
                            // posted back with runOnUiThread because the AsyncTask and the dialog
                            // must start on the UI thread.
                            new Thread(() -> {
                                try {
                                    BandService.deleteBand();
                                    // Reached only if deleteBand did not throw, so a failed delete
                                    // leaves the saved band URL unchanged.
                                    Auth.saveCurrentBandUrl(activity, null);
                                    // Inside the lambda, this is the listener itself, so
                                    // onCacheRefreshComplete gets the callback.
                                    activity.runOnUiThread(() -> new RefreshAllCachesTask(activity, this).execute());
                                } catch (ServiceException e) {
                                    AnalyticsService.exception(e);
                                    // The exception's own message is the dialog text.
                                    activity.runOnUiThread(() -> Alerts.ok("Oh no", e.getMessage(), activity));
                                }
                            }).start();
                        },
                        (DialogInterface dialog, int which) -> {

                        }    );
                break;

            //Any other item is a band: switch to it
            default:
                // The condensed title, not the visible title, holds the band URL.
                String bandUrl = menuItem.getTitleCondensed().toString();
                Auth.saveCurrentBandUrl(this.activity, bandUrl);
                new RefreshAllCachesTask(this.activity, this).execute();
                break;
        }

        // Runs before any confirmation, so Delete band is checked even if the user cancels.
        menuItem.setChecked(true);
        // END is the side this menu's drawer uses.
        drawerLayout.closeDrawer(GravityCompat.END);

        return true;
    }

    @Override
    public void onCacheRefreshComplete() {
        // Recreates the activity reached through the static INSTANCE, not the stored activity
        // field.
        MainActivity.INSTANCE.recreate();
    }
}
