/*
 * Handles taps in the left navigation menu. Each section item swaps a new fragment for that
 * section into fragment_container. The logout item clears the login, logs the event and finishes
 * the activity's task stack. Every tap then marks the item checked and closes the start drawer,
 * including ids that match no case and so do nothing else. The listener returns true for all of
 * them.
 */
package com.zallevik.view.main.navigation;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zallevik.R;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.util.Auth;
import com.zallevik.view.availability.AvailabilityFragment;
import com.zallevik.view.calendar.CalendarFragment;
import com.zallevik.view.members.MembersFragment;
import com.zallevik.view.messages.MessagesFragment;
import com.zallevik.view.profile.ProfileFragment;
import com.zallevik.view.setlists.SetlistsFragment;
import com.zallevik.view.songs.SongLibraryFragment;
import com.google.android.material.navigation.NavigationView;

public class LeftNavItemSelectListener implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Supplies the fragment manager for section switches and is the activity finished on logout.
     */
    private AppCompatActivity activity;
    private DrawerLayout drawerLayout;

    public LeftNavItemSelectListener(AppCompatActivity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Ids with no case skip straight to checking the item and closing the drawer.
        switch (menuItem.getItemId()) {
            case R.id.nav_availability:
                // The transaction is not added to the back stack, so Back does not return to the
                // previous section; replace removes whatever fragment was in the container.
                this.activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new AvailabilityFragment()).commit();
                break;
            case R.id.nav_calendar:
                this.activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new CalendarFragment()).commit();
                break;
            case R.id.nav_messages:
                this.activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new MessagesFragment()).commit();
                break;
            case R.id.nav_members:
                this.activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new MembersFragment()).commit();
                break;
            case R.id.nav_songs:
                this.activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new SongLibraryFragment()).commit();
                break;
            case R.id.nav_setlists:
                this.activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new SetlistsFragment()).commit();
                break;
            case R.id.nav_profile:
                this.activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new ProfileFragment()).commit();
                break;

            // Runs the same steps as the section items afterwards, so the logout item is also
            // checked and the drawer closed while the activity finishes.
            case R.id.nav_logout:
                logout(this.activity);
                break;
        }

        menuItem.setChecked(true);
        // START matches the side the left menu lives on; closing END here would leave this drawer
        // open.
        drawerLayout.closeDrawer(GravityCompat.START);

        // Returning true tells NavigationView to show the item as selected.
        return true;
    }

    /**
     * Clears the login before logging the event, then finishAffinity closes this activity and the
     * ones below it with the same affinity.
     */
    private void logout(Activity activity) {
        Auth.logout(activity);
        AnalyticsService.log(AnalyticsService.Message.LOGGED_OUT);
        activity.finishAffinity();
    }
}
