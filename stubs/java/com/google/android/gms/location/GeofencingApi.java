// Stand-in for Google Play services' GeofencingApi (a device service that can't be had here):
// refuses a client that is not connected, keeps the added geofences by request id, tracks the
// positions of the platform's LocationManager against each one's circle until it expires, and sends
// the geofence's PendingIntent on enter and exit (and at once on adding, with INITIAL_TRIGGER_ENTER,
// for a fence the device is in). When the provider is turned off, every fence is dropped and its
// PendingIntent gets GEOFENCE_NOT_AVAILABLE.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GeofencingApi {

    private static final class Fence {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        boolean inside;

        Fence(CircularGeofence geofence, PendingIntent pendingIntent, long expiresAt) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private Context context;
    private final android.location.LocationListener tracker = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            track(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            dropAll();
        }
    };

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager locationManager = client.getLocationManager();
        // A client with a different application context clears every fence and registers the
        // tracker again; Play services keeps an app's fences whichever client added them.
        if (context != client.getContext().getApplicationContext()) {
            context = client.getContext().getApplicationContext();
            fences.clear();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, tracker,
                    Looper.getMainLooper());
        }
        Location here = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        long now = SystemClock.elapsedRealtime();
        // Checks no location permission and sets no limit on the number of fences, unlike Play
        // services, which requires fine location access and caps an app at 100 fences.
        for (Geofence added : request.geofences) {
            CircularGeofence geofence = (CircularGeofence) added;
            long expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE : now + geofence.expirationDuration;
            Fence fence = new Fence(geofence, pendingIntent, expiresAt);
            fence.inside = here != null && geofence.contains(here);
            fences.put(geofence.requestId, fence);
            if (fence.inside && (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                    && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                ArrayList<String> ids = new ArrayList<>();
                ids.add(geofence.requestId);
                sendTransition(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, ids);
            }
        }
        return new PendingResult<>(new Status(0));
    }

    private void track(Location location) {
        long now = SystemClock.elapsedRealtime();
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        for (Iterator<Fence> it = fences.values().iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            // Expired fences are removed only when a fix arrives; Play services removes them at
            // their expiry time.
            if (now >= fence.expiresAt) {
                it.remove();
                continue;
            }
            boolean inside = fence.geofence.contains(location);
            if (inside == fence.inside) {
                continue;
            }
            fence.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((fence.geofence.transitionTypes & transition) != 0) {
                (inside ? entered : exited).computeIfAbsent(fence.pendingIntent, k -> new ArrayList<>())
                        .add(fence.geofence.requestId);
            }
        }
        entered.forEach((pendingIntent, ids) ->
                sendTransition(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, ids));
        exited.forEach((pendingIntent, ids) ->
                sendTransition(pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, ids));
    }

    private void dropAll() {
        Set<PendingIntent> pendingIntents = new LinkedHashSet<>();
        for (Fence fence : fences.values()) {
            pendingIntents.add(fence.pendingIntent);
        }
        fences.clear();
        for (PendingIntent pendingIntent : pendingIntents) {
            send(pendingIntent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE,
                    GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
    }

    private void sendTransition(PendingIntent pendingIntent, int transition, ArrayList<String> ids) {
        send(pendingIntent, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids));
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
