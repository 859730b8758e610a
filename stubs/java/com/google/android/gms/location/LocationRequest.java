// Stand-in for Google Play services' LocationRequest (a device service that can't be had here):
// the interval is what the stand-ins ask the platform's LocationManager for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * This method and setFastestInterval ignore their argument; Play services keeps both.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
