/*
 * Reads and writes string and int values in one private preferences file shared by the whole app,
 * opening it on every call. Writes use commit, which blocks the caller until the value is written.
 * The overloads without a default return null for a missing string and Integer.MIN_VALUE for a
 * missing int, so callers test against those.
 */
package com.zallevik.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesFacade {

    private static final String SHARED_PREFERENCES = "ZalleVikSharedPreferences";

    public static void saveString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit is synchronous, so calling from the UI thread waits for the write.
        editor.commit();
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Activity.MODE_PRIVATE);
        // Throws ClassCastException if the key holds a non-string value, such as one saved with
        // saveInt.
        return sharedPreferences.getString(key, defaultValue);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Activity.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static int getInt(Context context, String key) {
        // A stored Integer.MIN_VALUE cannot be told apart from a missing key.
        return getInt(context, key, Integer.MIN_VALUE);
    }
}
