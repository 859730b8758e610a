/*
 * Robolectric tests that drive the app through a Phone: they open the map, grant location, move
 * the device and leave the map. They then check local broadcasts, the service's foreground
 * notification, geofence notifications at id 0 and the events the stub server records. Server
 * answers arrive on other threads, so the helpers poll with Phone.waitFor, which idles the main
 * looper between checks. Event and thread counts are taken as baselines before each scenario, so
 * the assertions see only what that scenario adds.
 */
package com.braratra.coopcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The location service, its geofences and the transition notifications. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh Phone and a freshly started
     * stub server.
     */
    private final Phone phone;

    public LocationServiceTest() throws Exception {
        phone = new Phone();
    }

    /** Opens the map and, once it shows the places, grants the permission it asks for. */
    private void openMapAndGrant() {
        phone.openMap();
        assertTrue(Phone.waitFor(() -> phone.mapText().contains("circle")));
        phone.answerPermission(true);
    }

    /** At a position, opens the map, grants the permission and leaves the map. */
    private void leaveMapAt(double latitude, double longitude) {
        phone.moveTo(latitude, longitude);
        openMapAndGrant();
        phone.leaveMap();
    }

    /**
     * Geofence transition notifications use id 0; this returns null while none is posted.
     */
    private Notification geofenceNotification() {
        return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
    }

    /** Waits for the geofences the service loads; the device is in Coop Duomo's. */
    private Notification waitForEnteringDuomo() {
        // Each poll runs the started services, because the transition service handles its intent
        // only when Phone delivers it.
        assertTrue(Phone.waitFor(() -> {
            phone.runStartedServices();
            return geofenceNotification() != null;
        }));
        return geofenceNotification();
    }

    /** The events the server recorded for Coop Duomo; the map's own geofences report pin ids. */
    private static List<JSONObject> duomoEvents() {
        List<JSONObject> events = StubServer.events();
        // optString yields an empty string for a missing placename, so such events are dropped
        // too.
        events.removeIf(event -> !"Coop Duomo".equals(event.optString("placename")));
        return events;
    }

    /** The threads of the app's request queues. */
    private static long requestThreads() {
        // Counting Volley's threads before and after a request shows whether its queue was
        // stopped.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /**
     * Each matching log line is one location update the service handled; comparing counts across a
     * move shows whether updates still arrive.
     */
    private static long serviceUpdates() {
        return ShadowLog.getLogsForTag("LocationUpdatesService").stream()
                .filter(log -> log.msg.startsWith("xxonLocationChanged")).count();
    }

    /**
     * count is 1-based: waitForEvent(3) waits for at least three events and returns the one at
     * index 2.
     */
    private JSONObject waitForEvent(int count) {
        assertTrue(Phone.waitFor(() -> duomoEvents().size() >= count));
        return duomoEvents().get(count - 1);
    }

    @Test
    public void updatesAreBroadcastAndTheServiceGoesForegroundWhenTheMapLeaves() {
        List<Location> broadcast = new ArrayList<>();
        // Collects each location broadcast under the app's action, in the order sent.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getParcelableExtra("com.braratra.coopcare.location"));
            }
        }, new IntentFilter("com.braratra.coopcare.broadcast"));
        openMapAndGrant();

        // One position with the map open yields one broadcast and one log from the map's geofence
        // receiver.
        phone.moveTo(45.4700, 9.1950);
        assertEquals(45.47, broadcast.get(0).getLatitude(), 1e-9);
        assertEquals(1, ShadowLog.getLogsForTag("GeofenceBroadcastReceiver").size());

        // After the map leaves, updates keep coming (two broadcasts), while the receiver's log
        // count stays at one.
        phone.leaveMap();
        phone.moveTo(45.4710, 9.1950);
        assertEquals(2, broadcast.size());
        assertEquals("the map's receiver stops with the map",
                1, ShadowLog.getLogsForTag("GeofenceBroadcastReceiver").size());
        assertEquals(12345678, shadowOf(phone.service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(phone.service.get()).getLastForegroundNotification();
        // The foreground text still shows the position known when the map left, not the later
        // 45.4710.
        assertEquals("(45.47, 9.195)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Open map", notification.actions[0].title);
        assertEquals(MapActivity.class.getName(),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Stop updates", notification.actions[1].title);
    }

    @Test
    public void theStopActionEndsUpdatesAndTheService() throws Exception {
        // Granted before the map opens, so the map starts with the permission already held.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        leaveMapAt(45.4400, 9.1000);
        Notification notification = shadowOf(phone.service.get()).getLastForegroundNotification();
        // The second action is Stop; sending its pending intent queues a start of the service,
        // which runStartedServices then delivers.
        notification.actions[1].actionIntent.send();
        phone.runStartedServices();
        assertFalse(LocationPreferences.isRequestingLocationUpdates(phone.app));
        assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());

        // The controller destroys the service explicitly after it stopped itself; a further move
        // must then leave the update count unchanged.
        phone.service.destroy();
        long updates = serviceUpdates();
        phone.moveTo(45.4410, 9.1000);
        assertEquals("the destroyed service gets no more updates", updates, serviceUpdates());
    }

    @Test
    public void enteringAPlaceNotifiesAndReportsIt() {
        // Baselines are taken first, so the checks below see only the threads and events this test
        // adds.
        long threads = requestThreads();
        int events = duomoEvents().size();
        // This point lies about 120 m from Duomo's pin at (45.46420, 9.19000), well within its
        // 3000 m geofence.
        leaveMapAt(45.4650, 9.1910);
        Notification entered = waitForEnteringDuomo();
        assertEquals("Map Geofence", entered.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("Entering", entered.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coop Duomo", entered.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(entered.contentIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Coop Duomo", opens.getStringExtra("NOTIFICATION MSG"));

        JSONObject event = waitForEvent(events + 1);
        // Event type 1 marks an entry; the exit test expects 2.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), event.optString("token"));
        assertEquals("1", event.optString("eventtype"));
        assertTrue("each request queue stops once answered", Phone.waitFor(() -> requestThreads() <= threads));
    }

    @Test
    public void aPlaceWhoseLatitudeIsNoNumberEndsTheListWithoutACrash() throws Exception {
        Path served = StubServer.places;
        Path places = Files.createTempFile("places", ".json");
        // Blanks the latitude of the Navigli entry, as MapScreenTest shows it; the list ends at
        // that entry, so the places loaded before it remain and Navigli is absent.
        Files.writeString(places, Files.readString(served).replace("45.43000", ""));
        StubServer.places = places;
        try {
            leaveMapAt(45.4650, 9.1910);
            assertEquals("Coop Duomo", waitForEnteringDuomo().extras.getString(Notification.EXTRA_TEXT));
        } finally {
            // StubServer.places is static, so the served file is restored even when an assertion
            // fails, which keeps other tests on the usual places.
            StubServer.places = served;
        }
        assertTrue(phone.mapText().contains("Coop Centrale"));
        assertFalse(phone.mapText().contains("Coop Navigli"));
    }

    @Test
    public void leavingAPlaceNotifiesAndReportsAnExit() {
        int events = duomoEvents().size();
        leaveMapAt(45.4650, 9.1910);
        waitForEnteringDuomo();
        waitForEvent(events + 1);

        // About 7.6 km from Duomo's pin and outside its 3000 m circle, so an exit follows.
        phone.moveTo(45.4400, 9.1000);
        Notification left = geofenceNotification();
        assertEquals("Leaving", left.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coop Duomo", left.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("2", waitForEvent(events + 2).optString("eventtype"));
    }

    @Test
    public void anErrorEventPostsAndReportsNothing() {
        int events = duomoEvents().size();
        leaveMapAt(45.4650, 9.1910);
        waitForEnteringDuomo();
        waitForEvent(events + 1);
        ((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);

        // With GPS off, the next geofence event is an error, which the transition service only
        // logs.
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.runStartedServices();
        assertTrue(ShadowLog.getLogsForTag("GeofenceTransitionService").stream()
                .anyMatch(log -> log.msg.equals("GeoFence not available")));
        assertNull(geofenceNotification());
        // Within a one-second window, no further Duomo event may reach the server.
        assertFalse(Phone.waitFor(1000, () -> duomoEvents().size() > events + 1));
    }
}
