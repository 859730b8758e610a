/*
 * Robolectric tests that feed push messages straight to MyFirebaseMessagingService and read back
 * the notification it posts at id 0. A shadow replaces LocalBroadcastManager.sendBroadcast to
 * record intents. Each test sets the app's process importance through the activity manager shadow
 * to choose background or foreground. Static state, the recorded list and the notification channel
 * name, is reset before every test.
 */
package com.braratra.coopcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Push messages become notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushMessageTest.RecordedLocalBroadcasts.class)
public class PushMessageTest {

    /** Records the local broadcasts that are sent; the app registers no receiver for them. */
    @Implements(LocalBroadcastManager.class)
    public static class RecordedLocalBroadcasts {
        static final List<Intent> sent = new ArrayList<>();

        @Implementation
        protected boolean sendBroadcast(Intent intent) {
            sent.add(intent);
            // Reports that no receiver took the intent.
            return false;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void inTheBackground() {
        RecordedLocalBroadcasts.sent.clear();
        // The channel name is static, so without this a value set by an earlier test would carry
        // over.
        OreoNotification.channelName = "Default"; // as in a process that has just started
        // Each test starts in the background; setForeground(true) switches it.
        setForeground(false);
    }

    private void setForeground(boolean foreground) {
        // The shadowed activity manager lists one process for this package, and its importance
        // decides whether the app counts as in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.pkgList = new String[]{app.getPackageName()};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private Notification receive(Bundle message) {
        // Each call creates a new service and calls onMessageReceived directly, without the
        // messaging library's dispatch.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void theNotificationPartMakesTheNotificationThatOpensMainActivity() {
        Bundle message = new Bundle();
        // The sender value names the channel, upper-cased: news gives NEWS.
        message.putString("from", "news");
        // Keys under gcm.notification form the notification part, which wins over the data title
        // below.
        message.putString("gcm.notification.title", "Weekend offers");
        message.putString("gcm.notification.body", "Fresh bread");
        message.putString("title", "not this title");
        // An address that cannot be fetched: the picture is omitted, yet the intent still carries
        // the address.
        message.putString("image_url", "https://maps.example/missing.png");
        Notification notification = receive(message);

        assertEquals(app.getString(R.string.notification_channel_id), notification.getChannelId());
        assertEquals("NEWS", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()).getName());
        assertEquals("Weekend offers", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fresh bread", notification.extras.getString(Notification.EXTRA_TEXT));
        assertFalse("an unreadable picture is left out", notification.extras.containsKey(Notification.EXTRA_PICTURE));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("https://maps.example/missing.png", opens.getStringExtra("image_url"));
        // In the background nothing is broadcast.
        assertTrue(RecordedLocalBroadcasts.sent.isEmpty());
    }

    @Test
    public void withoutANotificationPartTheDataGivesTitleBodyAndPicture() {
        Bundle message = new Bundle();
        message.putString("title", "Store closed");
        message.putString("body", "Closed on Sunday");
        // A local launcher image as a file URI, so the picture loads without any network.
        message.putString("image_url", new File("src/main/res/mipmap/ic_launcher.png").toURI().toString());
        Notification notification = receive(message);

        assertEquals("Store closed", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Closed on Sunday", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void inTheForegroundTheIntentIsAlsoBroadcast() {
        // In the foreground, an intent for MainActivity with the image address is also sent as a
        // local broadcast.
        setForeground(true);
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "Weekend offers");
        message.putString("gcm.notification.body", "Fresh bread");
        message.putString("image_url", "https://maps.example/missing.png");
        Notification notification = receive(message);

        assertEquals("Weekend offers", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, RecordedLocalBroadcasts.sent.size());
        Intent broadcast = RecordedLocalBroadcasts.sent.get(0);
        assertEquals(MainActivity.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("https://maps.example/missing.png", broadcast.getStringExtra("image_url"));
    }
}
