/*
 * Persists one boolean flag in the default shared preferences and turns a location into
 * notification text; every method is static, so callers share state only through that preferences
 * store.
 */
package com.braratra.coopcare;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

/**
 * Keeps the location updates flag in the default shared preferences, where MapActivity listens
 * for it, and describes a location for the service's notification text.
 */
class LocationPreferences {

    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    /**
     * Returns false until the flag has first been written.
     */
    static boolean isRequestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }

    /**
     * Null yields the fallback text; otherwise Double.toString prints the coordinates without
     * padding, so 45.4700, 9.1950 becomes (45.47, 9.195).
     */
    static String describeLocation(Location location) {
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }
}
