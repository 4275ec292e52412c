/*
 * Keeps the login token and current band URL in static fields, mirrored to shared preferences
 * under short keys. loadTokenFromSharedPreferences must run before getToken, isLoggedIn or
 * getCurrentBandUrl can see stored values; the save methods update memory and storage together.
 * Logout clears the token, logs the event and closes the activities in MainActivity's task through
 * its static INSTANCE.
 */
package com.zallevik.util;

import android.content.Context;

import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.view.main.MainActivity;

public class Auth {

    private static final String AUTH_TOKEN = "atkn";
    private static final String CURRENT_BAND_URL = "cbu";

    private static String token;

    private static String currentBandUrl;

    public static void loadTokenFromSharedPreferences(Context context) {
        token = SharedPreferencesFacade.getString(context, AUTH_TOKEN);
        currentBandUrl = SharedPreferencesFacade.getString(context, CURRENT_BAND_URL);
    }

    /**
     * Any non-null token counts, including an empty string.
     */
    public static boolean isLoggedIn(Context context) {
        String token = Auth.getToken();

        if (token != null) {
            return true;
        }

        return false;
    }

    public static void logout(Context context) {
        // Nulled first so saveToken persists null; SharedPreferences treats putString with null as
        // removing the key, so a later load reads null again.
        token = null;
        Auth.saveToken(context, token);
        AnalyticsService.log(AnalyticsService.Message.LOGGED_OUT);
        // Relies on MainActivity.INSTANCE being set.
        MainActivity.INSTANCE.finishAffinity();
    }

    public static void saveToken(Context context, String token) {
        Auth.token = token;
        SharedPreferencesFacade.saveString(context, AUTH_TOKEN, token);
    }

    public static void saveCurrentBandUrl(Context context, String currentBandUrl) {
        Auth.currentBandUrl = currentBandUrl;
        SharedPreferencesFacade.saveString(context, CURRENT_BAND_URL, currentBandUrl);
    }

    public static String getToken() {
        return token;
    }

    public static String getCurrentBandUrl() {
        return currentBandUrl;
    }

}
