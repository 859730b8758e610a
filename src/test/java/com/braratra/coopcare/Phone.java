/*
 * Drives the app the way the system and a user would, using Robolectric controllers and shadows.
 * openMap must come first: it creates the controllers the other methods use, building the service
 * before the map so that the map's bind during setup receives its binder. Every action ends by
 * idling the main looper, and moves also run whatever services the app started, so a call's
 * effects are visible when it returns.
 */
package com.braratra.coopcare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * Does for the app what the phone's system and its user do: starts activities and services when
 * the app asks, answers the permission prompt, feeds positions and taps the map.
 */
class Phone {
    /**
     * The one Robolectric application; main, map and service are replaced on each openMap and stay
     * null before it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;
    ActivityController<MapActivity> map;
    ServiceController<LocationUpdatesService> service;

    /**
     * The stub server must be running before the map requests its places.
     */
    Phone() throws Exception {
        StubServer.start();
    }

    /** The user starts the app; the system starts the map it opens and binds its service. */
    MapActivity openMap() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records MainActivity's startActivity instead of running it, so the recorded
        // intent is used to build the map.
        Intent mapIntent = shadowOf(main.get()).getNextStartedActivity();
        map = Robolectric.buildActivity(MapActivity.class, mapIntent);
        Intent serviceIntent = new Intent(app, LocationUpdatesService.class);
        service = Robolectric.buildService(LocationUpdatesService.class, serviceIntent).create();
        // bindService for LocationUpdatesService then hands back this binder, so the map talks to
        // the service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.get().onBind(serviceIntent));
        map.setup();
        // Runs the services the map started while it set up.
        runStartedServices();
        return map.get();
    }

    /** The user answers the location permission prompt that the map shows. */
    void answerPermission(boolean granted) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (granted) {
            // Granted before the callback, so permission checks inside it pass; on denial the
            // permission stays unheld.
            shadowOf(app).grantPermissions(permissions);
        }
        // 999 is the request code the map asks with, as MapScreenTest asserts.
        map.get().onRequestPermissionsResult(999, permissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** The system runs the services the app started, with the intents it started them with. */
    void runStartedServices() {
        // Idles first so queued work gets to start services, then drains them one by one; each run
        // may start more.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Before any openMap there is no controller, and its start intents are dropped;
            // intents for other components are ignored too.
            if (name.equals(LocationUpdatesService.class.getName()) && service != null) {
                service.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(GeofenceTransitionService.class.getName())) {
                Robolectric.buildIntentService(GeofenceTransitionService.class, intent).create().handleIntent();
            }
            idle();
        }
    }

    /** The user leaves the map: it unbinds, and the system tells the service its last client left. */
    void leaveMap() {
        map.pause().stop();
        service.get().onUnbind(new Intent(app, LocationUpdatesService.class));
        idle();
    }

    /** A minute later, the device reports a position. */
    void moveTo(double latitude, double longitude) {
        // Advancing the main looper's clock by a minute runs the tasks due in that time and makes
        // each position later than the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        runStartedServices();
    }

    /** What the map view shows. */
    String mapText() {
        // The cast shows that in tests the map view is a TextView describing what the map draws.
        return ((TextView) mapView()).getText().toString();
    }

    /** The user taps the map where a position is drawn (256 px for 360 degrees at zoom 0). */
    void tapAt(double latitude, double longitude) {
        Matcher camera = Pattern.compile("camera \\((\\S+), (\\S+)\\) zoom (\\S+)").matcher(mapText());
        camera.find();
        // At zoom 15 the world spans 256 × 2^15 = 8,388,608 px, about 4.29e-5 degrees per pixel,
        // and the same scale serves both axes.
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, Double.parseDouble(camera.group(3))));
        // Offsets are measured from the view's centre, with y flipped because screen y grows
        // downward: a point 0.001° north of the camera lands about 23 px above it.
        tapMap((float) (mapView().getWidth() / 2.0 + (longitude - Double.parseDouble(camera.group(2))) / degreesPerPixel),
                (float) (mapView().getHeight() / 2.0 - (latitude - Double.parseDouble(camera.group(1))) / degreesPerPixel));
    }

    /** The user taps the map view at a point. */
    void tapMap(float x, float y) {
        View view = mapView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same instant and point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The action bar's menu. */
    Menu menu() {
        return ((Toolbar) map.get().findViewById(R.id.toolbar)).getMenu();
    }

    View mapView() {
        // The map fragment lives in the platform fragment manager, not the support one.
        return map.get().getFragmentManager().findFragmentById(R.id.map).getView();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** Lets the main looper run until the condition holds, for up to ten seconds or the given time. */
    static boolean waitFor(BooleanSupplier condition) {
        return waitFor(10000, condition);
    }

    static boolean waitFor(long millis, BooleanSupplier condition) {
        // The condition is checked before each wait, so one that already holds returns at once
        // without idling.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
            try {
                // Short sleeps let work on other threads, such as server answers, progress between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    static void idle() {
        // Runs the tasks due now on the main looper; later delayed tasks wait for a clock advance.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
