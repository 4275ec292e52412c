/*
 * Adds an arrow button to the toolbar and keeps the arrow and its accessibility label in step with
 * the drawer on one side. A click on the button calls toggle, which opens or closes the drawer for
 * the stored gravity. As a DrawerListener it passes slide, open and close events to setPosition.
 * The constructor does not register it with the DrawerLayout, so the arrow follows the drawer only
 * after the caller adds it as a listener. syncState sets the arrow from the drawer's current open
 * state.
 */
package com.zallevik.view.main.navigation;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zallevik.R;

/**
 * Toolbar button with an arrow drawable that opens and closes the left drawer
 */
public class LeftDrawerToggle implements DrawerLayout.DrawerListener {

    /**
     * Drawn inside toggleButton, so progress and mirroring set here show on the button.
     */
    private DrawerArrowDrawable arrowDrawable;
    private String closeDrawerContentDesc;
    private DrawerLayout drawerLayout;
    private String openDrawerContentDesc;
    private AppCompatImageButton toggleButton;
    /**
     * The drawer side passed to every isDrawerOpen, openDrawer and closeDrawer call, so one
     * instance only ever drives one drawer.
     */
    private int gravity;

    public LeftDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        this(activity, drawerLayout, toolbar, Gravity.START);
    }

    /**
     * gravity is the drawer's side: Gravity.START here, Gravity.END for RightDrawerToggle.
     */
    protected LeftDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int gravity) {

        this.gravity = gravity;
        this.drawerLayout = drawerLayout;
        // Both labels are read once, here, and setPosition swaps between them at the end
        // positions.
        this.openDrawerContentDesc = activity.getString(R.string.navigation_drawer_open);
        this.closeDrawerContentDesc = activity.getString(R.string.navigation_drawer_close);
        this.arrowDrawable = new DrawerArrowDrawable(toolbar.getContext());
        // Pointing the arrow toward the other edge makes it point away from the drawer as it
        // opens.
        this.arrowDrawable.setDirection(gravity == Gravity.START ? DrawerArrowDrawable.ARROW_DIRECTION_END : DrawerArrowDrawable.ARROW_DIRECTION_START);
        // The toolbar navigation button style attribute gives it the look of the toolbar's own
        // navigation button.
        this.toggleButton = new AppCompatImageButton(toolbar.getContext(), null, R.attr.toolbarNavigationButtonStyle);

        // The button sits at the toolbar's edge on the drawer's side, matching the drawer it opens.
        toolbar.addView(this.toggleButton, new ActionBar.LayoutParams(gravity));
        this.toggleButton.setImageDrawable(this.arrowDrawable);
        this.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeftDrawerToggle.this.toggle();
            }
        });
    }

    /**
     * Snaps to the end positions only, so the arrow matches a drawer whose state changed without
     * slide events reaching this listener.
     */
    public void syncState() {
        if (drawerLayout.isDrawerOpen(gravity)) {
            setPosition(1.0F);
        } else {
            setPosition(0.0F);
        }
    }

    public void toggle() {
        if (drawerLayout.isDrawerOpen(gravity)) {
            drawerLayout.closeDrawer(gravity);
        } else {
            drawerLayout.openDrawer(gravity);
        }
    }

    /**
     * Mirroring and the label change only at exactly 0 or 1, so at a slide of 0.4 only the
     * progress moves and the label keeps its last end state.
     */
    public void setPosition(float position) {
        if (position == 1.0F) {
            arrowDrawable.setVerticalMirror(true);
            toggleButton.setContentDescription(closeDrawerContentDesc);
        } else if (position == 0.0F) {
            arrowDrawable.setVerticalMirror(false);
            toggleButton.setContentDescription(openDrawerContentDesc);
        }
        arrowDrawable.setProgress(position);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Clamps the offset to 0..1, so 1.02 becomes exactly 1.0 and takes the open branch in
        // setPosition.
        setPosition(Math.min(1.0F, Math.max(0.0F, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        setPosition(1.0F);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setPosition(0.0F);
    }

    /**
     * The arrow follows slide, open and close events only, so drag states are ignored.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
