// Stand-in for Google Play services' Geofence (a device service that can't be had here): a circle
// with a request id, the transitions it reports and how long it lasts.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();

    final class Builder {
        private final CircularGeofence geofence = new CircularGeofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            geofence.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Checks nothing and hands back the builder's single instance on every call, unlike Play
         * services, which throws when the id, region, transitions or expiration are unset.
         */
        public Geofence build() {
            return geofence;
        }
    }
}

final class CircularGeofence implements Geofence {
    String requestId;
    double latitude;
    double longitude;
    float radius;
    long expirationDuration = -1;
    int transitionTypes;

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(android.location.Location location) {
        float[] distance = new float[1];
        android.location.Location.distanceBetween(latitude, longitude,
                location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + ", " + longitude + " r=" + radius + "]";
    }
}
