/*
 * Shows a message as a long-duration toast.
 */
package com.zallevik.util;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static void toast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
