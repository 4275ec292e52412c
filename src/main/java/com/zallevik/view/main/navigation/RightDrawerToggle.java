package com.zallevik.view.main.navigation;

import android.app.Activity;
import android.view.Gravity;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Toolbar button with an arrow drawable that opens and closes the right (END) drawer
 */
public class RightDrawerToggle extends LeftDrawerToggle {

    public RightDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar, Gravity.END);
    }
}
