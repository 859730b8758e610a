/*
 * Drives the app through one scripted session under Robolectric and prints it as a transcript. It
 * opens the map, grants the location permission, moves the device and taps the map, then leaves
 * the map so the places load as geofences and StubServer records an entry and an exit. A
 * hand-built push message and a token refresh then go straight to MyFirebaseMessagingService. The
 * steps run in this fixed order because each builds on the one before, and the Phone.waitFor calls
 * hold the test until the asynchronous work shows up.
 */
package com.braratra.coopcare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.view.Menu;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * Starts the app on Robolectric, as README says: `mvn -q test -Dtest=Start`. It does only what the
 * phone's system and its user would do, and prints what the screens and notifications show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        MapActivity map = phone.openMap();
        // Robolectric's activity shadow records the last requestPermissions call, so this prints
        // what the map asked for; it throws NullPointerException if nothing was requested.
        say("MainActivity opened " + map.getClass().getSimpleName() + "; the map asks for "
                + String.join(", ", shadowOf(map).getLastRequestedPermission().requestedPermissions));

        phone.moveTo(45.4660, 9.1880);
        say("The user grants it, at (45.4660, 9.1880).");
        phone.answerPermission(true);
        // The map arrives through a callback posted to the main looper, so printing at once could
        // show an empty map; the wait ends once the map text lists a circle.
        Phone.waitFor(() -> phone.mapText().contains("circle"));
        show("Map", phone.mapText());
        showMenu(phone);

        phone.moveTo(45.4700, 9.1950);
        show("Map after a move to (45.4700, 9.1950)", phone.mapText());
        // The tap lands 60 px right of and 40 px below the centre; with the map's projection at
        // zoom 15 (360 / 8388608, about 0.0000429 degrees a pixel) that is about 0.0026 degrees
        // east and 0.0017 degrees south, unless a marker lies within 24 px.
        phone.tapMap(phone.mapView().getWidth() / 2f + 60, phone.mapView().getHeight() / 2f + 40);
        show("Map after a tap beside the centre", phone.mapText());

        phone.leaveMap();
        say("The user leaves the map; the service loads the places as geofences.");
        // Each poll calls runStartedServices before checking StubServer, so the wait ends only
        // once the first geofence event has reached the server.
        Phone.waitFor(() -> {
            phone.runStartedServices();
            return !StubServer.events().isEmpty();
        });
        say("The device is in Coop Duomo's geofence.");
        showNotifications(phone);
        phone.moveTo(45.4400, 9.1000);
        say("The device moves out to (45.4400, 9.1000).");
        // A second recorded event, the exit from the fence, ends this wait.
        Phone.waitFor(() -> StubServer.events().size() >= 2);
        showNotifications(phone);
        show("Events the server recorded", String.valueOf(StubServer.events()));

        // RemoteMessage reads the gcm.notification keys as its notification part; image_url is a
        // file URI to the launcher icon.
        Bundle message = new Bundle();
        message.putString("from", "coopcare-news");
        message.putString("gcm.notification.title", "Weekend offers");
        message.putString("gcm.notification.body", "Fresh bread at every store");
        message.putString("image_url", new File("src/main/res/mipmap/ic_launcher.png").toURI().toString());
        // create() runs the service's onCreate before onMessageReceived is called on it directly.
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage(message));
        say("A push message arrives.");
        showNotifications(phone);

        messaging.onNewToken(FirebaseInstanceId.getInstance().getToken());
        // findFirst().get() throws NoSuchElementException if no log line starts with "Refreshed
        // token".
        say("Firebase hands on a new token; the service logs: "
                + ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                .filter(log -> log.msg.startsWith("Refreshed token")).findFirst().get().msg);
    }

    private static void showMenu(Phone phone) {
        Menu menu = phone.menu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            items.append(menu.getItem(i).getTitle()).append(menu.getItem(i).isEnabled() ? " (enabled)\n" : " (disabled)\n");
        }
        show("Action bar items", items.toString().trim());
    }

    private static void showNotifications(Phone phone) {
        StringBuilder text = new StringBuilder();
        for (Notification notification : phone.notifications()) {
            Bundle extras = notification.extras;
            // A missing big title prints as an empty column, while a missing title or text appends
            // "null".
            text.append(extras.getCharSequence(Notification.EXTRA_TITLE_BIG, ""))
                    .append(" | ").append(extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(extras.getCharSequence(Notification.EXTRA_TEXT));
            // Only a big-picture style puts a picture in the extras.
            if (extras.containsKey(Notification.EXTRA_PICTURE)) {
                text.append(" [picture]");
            }
            // actions is null when the notification has no buttons.
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) {
                    text.append(" [").append(action.title).append(']');
                }
            }
            text.append('\n');
        }
        show("Notifications", text.toString().trim());
    }

    private static void say(String line) {
        System.out.println("\n" + line);
    }

    private static void show(String heading, String text) {
        System.out.println("\n== " + heading + "\n" + text);
    }
}
