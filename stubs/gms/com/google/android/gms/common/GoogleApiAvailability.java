/*
 * Stand-in for Google Play services, which are not served: a plain map that lets the app run.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** This stand-in is always there: 0, success. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
