package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check, a host service of the phone that is not
 * built here: Play services are always there, so the check answers SUCCESS.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Only SUCCESS is ever answered, so there is no error for a user to recover from.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /**
     * No error means no dialog.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
