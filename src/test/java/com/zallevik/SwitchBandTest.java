/*
 * Checks switching bands from the right navigation drawer. A second band is added for the
 * logged-in member, and its menu entry is found and performed. The test then waits for a new
 * MainActivity before checking the saved current band url, the band info and the toolbar title.
 */
package com.zallevik;

import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;
import com.zallevik.service.band.BandService;
import com.zallevik.util.Auth;
import com.zallevik.view.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SwitchBandTest extends AppTest {

    @Test
    public void switchesToAnotherBand() {
        logIn("Home Band", "Nick");
        String other = (String) server.addBand(server.member(email), "Other Band").get("url");
        MainActivity activity = startMain();
        MenuBuilder menu = (MenuBuilder) ((NavigationView) activity.findViewById(R.id.nav_view_right)).getMenu();
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            // Band entries carry item id 123, the band url as condensed title and the band name as
            // title, so the loop matches on the url.
            if (menu.getItem(i).getItemId() == 123 && other.equals(menu.getItem(i).getTitleCondensed().toString())) {
                item = menu.getItem(i);
            }
        }
        assertEquals("Other Band", item.getTitle().toString());
        menu.performItemAction(item, 0);

        // A switch replaces the main activity, so the test waits until INSTANCE is no longer the
        // one it started.
        waitUntil(() -> MainActivity.INSTANCE != activity);
        // Reloads Auth from shared preferences, so the check reads the band url the switch saved.
        Auth.loadTokenFromSharedPreferences(context);
        assertEquals(other, Auth.getCurrentBandUrl());
        assertEquals("Other Band", BandService.getBandInfo().getName());
        TextView title = MainActivity.INSTANCE.findViewById(R.id.toolbar_title);
        waitUntil(() -> title.getText().toString().equals("Other Band"));
    }
}
