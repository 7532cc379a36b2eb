/*
 * Stand-in for Google Play services, which are not served: a plain map that lets the app run.
 */
package com.google.android.gms.maps;

public class UiSettings {

    /** This plain map has no location button. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
