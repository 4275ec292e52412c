/*
 * Builds and shows an AlertDialog at once from a title and message; ok passes a null listener to
 * okWithListener, so both one-button forms share one layout, and the two-button form adds Cancel
 * beside OK.
 */
package com.zallevik.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows simple alert dialogs; the context must be an activity.
 */
public class Alerts {

    public static void ok(String title, String message, Context context) {
        okWithListener(title, message, context, null);
    }

    /**
     * A null listener just closes the dialog.
     */
    public static void okWithListener(String title, String message, Context context, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    /**
     * Either listener may be null; each button still closes the dialog, and a non-null listener
     * runs on its click.
     */
    public static void okOrCancelWithListener(String title, String message, Context context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }
}
