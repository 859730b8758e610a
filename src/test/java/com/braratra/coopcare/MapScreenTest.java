/*
 * Robolectric tests of the map screen that read everything from the map view's text: a camera line
 * first, then markers, circles and images. Each test sets permissions, preferences or the position
 * before Phone.openMap, because the map reads them as it starts. It then drives taps, moves and
 * menu items and checks the text, the menu state and the stored updates flag.
 */
package com.braratra.coopcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The start, the places, my position, taps, the action bar and the settings. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private final Phone phone;

    public MapScreenTest() throws Exception {
        phone = new Phone();
    }

    private void waitForPlaces() {
        // The stub server serves three places, each drawn with one circle.
        assertTrue(Phone.waitFor(() -> count(phone.mapText(), "circle at") == 3));
    }

    private static int count(String text, String part) {
        // The quoted pattern matches literally, and limit -1 keeps trailing empty pieces, so the
        // count is the number of pieces minus one: "x circle at y circle at" splits into three
        // pieces, giving 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static String camera(String mapText) {
        // The camera is the first line of the map text, so the text must contain a newline.
        return mapText.substring(0, mapText.indexOf('\n'));
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    @Test
    public void mainActivityOpensTheMapWhoseUpClosesIt() {
        MapActivity map = phone.openMap();
        assertEquals(MapActivity.class.getName(), map.getIntent().getComponent().getClassName());
        // The home item is the action bar's Up; the map finishes, while MainActivity beneath it
        // does not.
        map.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(map.isFinishing());
        assertFalse(phone.main.get().isFinishing());
    }

    @Test
    public void placesFromTheServerGetLabelPinCircleAndGeofence() {
        // Granted beforehand, so the map needs no permission answer before it sets up geofences.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.openMap();
        waitForPlaces();
        String text = phone.mapText();
        assertEquals(3, count(text, " image "));
        assertTrue(text, text.contains("marker m1 \"Coop Duomo\" pin hue 120.0 at (45.46420, 9.19000)"));
        assertTrue(text, text.contains("marker m3 \"Coop Centrale\" pin hue 270.0 at (45.49900, 9.21000)"));
        assertTrue(text, text.contains("marker m5 \"Coop Navigli\" pin hue 180.0 at (45.43000, 9.15000)"
                + " [Ripa di Porta Ticinese 9 Tel. 02 3333 3333]"));
        assertEquals(3, count(text, "radius 3000.0 m"));

        // This point is inside Duomo's circle; the map's own geofences name the place by pin id,
        // so the text is m1.
        phone.moveTo(45.4650, 9.1910);
        Notification entered = phone.notifications().get(0);
        assertEquals("m1", entered.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void placesThatArriveBeforeTheClientConnectsAreStillDrawn() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The map is only created, never started, so the places answer can land before the later
        // lifecycle steps run.
        phone.map = Robolectric.buildActivity(MapActivity.class).create();
        waitForPlaces();
    }

    @Test
    public void yourPositionIsMarkedAndTheCameraFollowsIt() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set before opening, so the map starts from this position.
        phone.moveTo(45.4700, 9.1950);
        phone.openMap();
        waitForPlaces();
        assertTrue(phone.mapText().contains("\"You are here\" pin at (45.47000, 9.19500)"));
        assertEquals("camera (45.47000, 9.19500) zoom 15.0", camera(phone.mapText()));

        phone.moveTo(45.4800, 9.2000);
        String text = phone.mapText();
        // The marker moves instead of being duplicated, and with move_position left as it is, the
        // camera follows.
        assertEquals(1, count(text, "You are here"));
        assertTrue(text, text.contains("\"You are here\" pin at (45.48000, 9.20000)"));
        assertEquals("camera (45.48000, 9.20000) zoom 15.0", camera(text));
    }

    @Test
    public void cameraStaysPutWhileMovePositionIsOff() {
        // commit writes synchronously, so the value is stored before the map reads it.
        preferences().edit().putBoolean("move_position", false).commit();
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.moveTo(45.4700, 9.1950);
        phone.openMap();

        phone.moveTo(45.4800, 9.2000);
        String text = phone.mapText();
        assertTrue(text, text.contains("\"You are here\" pin at (45.48000, 9.20000)"));
        // The pin follows the new position, but the camera stays at the opening one.
        assertEquals("camera (45.47000, 9.19500) zoom 15.0", camera(text));
    }

    @Test
    public void aTapOnTheMapMarksItAndATapOnAPinShowsItsInfo() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.moveTo(45.4970, 9.2090);
        phone.openMap();
        waitForPlaces();
        // A tapped point gets a pin titled with its own coordinates and hue 30; the two groups
        // capture latitude and longitude.
        Pattern tapped = Pattern.compile("\"(-?[0-9.]+), (-?[0-9.]+)\" pin hue 30.0 at");

        phone.tapAt(45.4980, 9.2070);
        Matcher first = tapped.matcher(phone.mapText());
        assertTrue(phone.mapText(), first.find());
        // The tolerance absorbs the rounding of a position to a screen point and back.
        assertEquals(45.4980, Double.parseDouble(first.group(1)), 0.0001);
        assertEquals(9.2070, Double.parseDouble(first.group(2)), 0.0001);

        phone.tapAt(45.4950, 9.2060);
        Matcher second = tapped.matcher(phone.mapText());
        assertTrue(second.find());
        assertEquals(45.4950, Double.parseDouble(second.group(1)), 0.0001);
        assertFalse("the first marker is replaced", second.find());

        // A tap on Centrale's pin opens its info, and no other pin's.
        phone.tapAt(45.4990, 9.2100);
        assertTrue(phone.mapText(), phone.mapText().contains(
                "\"Coop Centrale\" pin hue 270.0 at (45.49900, 9.21000) [Via Vittor Pisani 5 Tel. 02 2222 2222]"));
        assertFalse(phone.mapText().contains("[Ripa di Porta Ticinese"));
    }

    @Test
    public void startAndStopFollowTheFlagAndStartAsksForThePermission() {
        MapActivity map = phone.openMap();
        Menu menu = phone.menu();
        // The menu mirrors the updates flag: Start is enabled while the flag is false, and Stop
        // while it is true.
        assertFalse(menu.findItem(R.id.startservicegeofence).isEnabled());
        assertTrue(menu.findItem(R.id.stopservicegeofence).isEnabled());

        map.onOptionsItemSelected(menu.findItem(R.id.stopservicegeofence));
        assertFalse(LocationPreferences.isRequestingLocationUpdates(map));
        assertTrue(menu.findItem(R.id.startservicegeofence).isEnabled());
        assertFalse(menu.findItem(R.id.stopservicegeofence).isEnabled());

        phone.moveTo(45.4700, 9.1950);
        map.onOptionsItemSelected(menu.findItem(R.id.startservicegeofence));
        // Start requests the location permission; the code must match the one
        // Phone.answerPermission replies with.
        assertEquals(999, shadowOf(map).getLastRequestedPermission().requestCode);
        phone.answerPermission(true);
        // Granting sets the flag and marks the position that was set before Start.
        assertTrue(phone.mapText().contains("\"You are here\" pin at (45.47000, 9.19500)"));
        assertTrue(LocationPreferences.isRequestingLocationUpdates(map));
        assertFalse(menu.findItem(R.id.startservicegeofence).isEnabled());
        assertTrue(menu.findItem(R.id.stopservicegeofence).isEnabled());

        map.onOptionsItemSelected(menu.findItem(R.id.mapsetting));
        Intent settings = shadowOf(map).getNextStartedActivity();
        assertEquals(SettingsMapActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionLeavesStartEnabled() {
        preferences().edit().putBoolean(phone.app.getString(R.string.map_noti_bg_key), false).commit();
        MapActivity map = phone.openMap();
        Menu menu = phone.menu();
        map.onOptionsItemSelected(menu.findItem(R.id.startservicegeofence));
        // Denial leaves the flag false, so Start stays enabled.
        phone.answerPermission(false);
        assertFalse(LocationPreferences.isRequestingLocationUpdates(map));
        assertTrue(menu.findItem(R.id.startservicegeofence).isEnabled());
        assertFalse(menu.findItem(R.id.stopservicegeofence).isEnabled());
    }

    @Test
    public void settingsListFourAndTheRadiusSetThereDrawsTheNextMap() {
        // setup runs the full lifecycle, so the fragment's screen exists when it is read.
        SettingsMapActivity settings = Robolectric.buildActivity(SettingsMapActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertEquals(4, screen.getPreferenceCount());
        String[] keys = {"interval", "radius", "map_noti_bg_key", "move_position"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screen.getPreference(i).getKey());
        }
        ((ListPreference) fragment.findPreference("radius")).setValue("1000");

        phone.openMap();
        waitForPlaces();
        assertEquals(3, count(phone.mapText(), "radius 1000.0 m"));
    }
}
