/*
 * Stand-in for Google Play services, which are not served: a plain map that lets the app run.
 */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static int initialize(Context context) {
        return 0;
    }
}
