// Stand-in for Google Play services' GeofencingRequest (a device service that can't be had here).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences = new ArrayList<>();
    int initialTrigger;

    public static final class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder setInitialTrigger(int initialTrigger) {
            request.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            request.geofences.add(geofence);
            return this;
        }

        /**
         * Accepts a request with no geofence, which Play services refuses.
         */
        public GeofencingRequest build() {
            return request;
        }
    }
}
