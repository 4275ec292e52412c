package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, a host service of the phone that is not
 * built here: only the result code the app checks.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
