// Stand-in for Google Play services' location API (a device service that can't be had here).
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
