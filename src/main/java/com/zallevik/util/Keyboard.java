/*
 * Hides the soft keyboard for an activity, using the focused view's window token.
 */
package com.zallevik.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = activity.getCurrentFocus();
        // With nothing focused, a new View stands in so getWindowToken is not called on null.
        if (currentView == null) {
            currentView = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

}
