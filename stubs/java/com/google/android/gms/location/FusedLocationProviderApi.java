// Stand-in for Google Play services' FusedLocationApi (a device service that can't be had here):
// hands on to the platform's LocationManager (GPS provider), for as long as the client is
// connected.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Reads only the GPS provider's last fix, where Play services fuses several sources.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return client.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
        android.location.LocationListener platformListener = listener::onLocationChanged;
        client.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.interval, 0f, platformListener, Looper.myLooper());
        client.addLocationListener(platformListener);
        return new PendingResult<>(new Status(0));
    }
}
