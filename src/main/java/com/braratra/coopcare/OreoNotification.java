/*
 * Wraps a Context to build notifications: on API 26 and later the constructor creates a channel
 * from the static channelId, channelName and channelDescription fields, so callers set those
 * fields first. buildNotification returns a Builder with text, sound, lights and a big-text style.
 * If an image URL is given, it downloads the picture on the calling thread and switches to a
 * big-picture style.
 */
package com.braratra.coopcare;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class OreoNotification extends ContextWrapper {
    /**
     * Fetched lazily from the system service on first use and then reused.
     */
    private NotificationManager notificationManager;
    public static String channelId = "default";
    public static String channelName = "Default";
    public static String channelDescription = "Firebase Cloud Messaging";
    /**
     * Shown as the expanded title and the sub text of every notification built after they are set.
     */
    public static String title;
    public static String subtext;


    public OreoNotification(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {

        // IMPORTANCE_HIGH allows heads-up display. Creating a channel whose ID already exists does
        // not reset the user's settings for it.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        // Durations in milliseconds, alternating off and on and starting with a 100 ms delay
        // before the first 200 ms buzz.
        notificationChannel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
        notificationChannel.setShowBadge(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.canShowBadge();
        // VISIBILITY_PRIVATE shows the notification on the lock screen with its content hidden.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


        getNotificationManager().createNotificationChannel(notificationChannel);
    }

    public NotificationManager getNotificationManager() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager;
    }

    public Notification.Builder buildNotification(String title, String body, PendingIntent contentIntent,
                                                  Uri defaultSound, Bitmap largeIcon,String imageurl,int number) {
        // The count shown is the passed number plus one. The lights blink 1000 ms on and 300 ms
        // off. The channel and the badge icon exist only from API 26.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(getApplicationContext(), channelId)
                        .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                : new Notification.Builder(getApplicationContext()))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setTicker("Fcm ")
                .setNumber(number+1)
                .setContentTitle(title)
                .setSound(defaultSound)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentText(body)
                .setSubText(subtext)
                .setStyle(new Notification.BigTextStyle().setBigContentTitle(OreoNotification.title).bigText(body))
                .setContentIntent(contentIntent)
                .setContentInfo("Info")
                .setLargeIcon(largeIcon)
                .setColor(Color.RED)
                .setLights(Color.RED,1000,300);
        try {
            // A null or empty URL keeps the big-text style. The download blocks the calling thread
            // until the image has been read.
            if (imageurl != null && imageurl.length() != 0) {
                URL url = new URL(imageurl);
                InputStream stream = url.openConnection().getInputStream();
                // decodeStream returns null for data it cannot decode, and that null is passed to
                // bigPicture.
                Bitmap bigPicture = BitmapFactory.decodeStream(stream);
                stream.close();
                builder.setStyle(
                        new Notification.BigPictureStyle()
                                .bigPicture(bigPicture)
                                .setBigContentTitle(OreoNotification.title)
                                .setSummaryText(body));


            }
        }catch (IOException e){
            // On a network or URL error, the big-text style set above is kept and the builder is
            // still returned.
            e.printStackTrace();
        }

            return builder;
    }

}
