/*
 * Receives Firebase Cloud Messaging messages and turns each one into a system notification that
 * opens MainActivity with the message's "image_url" in its extras. The title and body come from
 * the notification payload when present, and otherwise from the "title" and "body" data keys.
 * isInBackground chooses the path: in the foreground the intent is also sent as a local broadcast.
 * Both paths set the static channel fields of OreoNotification before constructing it and post
 * under ID 0, so each new notification replaces the previous one.
 */
package com.braratra.coopcare;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Incremented once per notification by this service instance and passed to buildNotification,
     * which displays it plus one.
     */
    private int notificationId = 0;
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // Every refreshed registration token is handed to sendRegistrationToServer.
        sendRegistrationToServer(token);
    }



    /**
     * Returns false when a foreground process lists this app's package, and true otherwise. On API
     * levels above 20 it scans the running processes; on older levels it checks the package of the
     * top activity of the most recent task.
     */
    public static boolean isInBackground(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        boolean isInBackground = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            Log.d(TAG,"isInBackground : false");
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // getRunningTasks(1) returns only the front task, so only its top activity is
            // compared.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                Log.d(TAG,"isInBackground : false");
                isInBackground = false;
            }
        }

        return isInBackground;
    }
    private void sendRegistrationToServer(String token) {
        // TODO: Implement this method to send token to your app server.
    }

    /**
     * sendNotification runs for every message, even one with an empty data map and no notification
     * payload.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleDataPayload();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // This is null for data-only messages, and sendNotification then falls back to the data
        // keys.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        Log.d("FROM", remoteMessage.getFrom());
        sendNotification(notification,data);
    }
    private void handleDataPayload(){

    }
    private void sendNotification( RemoteMessage.Notification notification, Map<String,String> data) {
        Log.d(TAG,"sendNotification xx");
        Bundle imageBundle = new Bundle();
        // data.get returns null when the key is absent, and the null is stored in the bundle as it
        // is.
        imageBundle.putString("image_url", data.get("image_url"));

        Intent intentAction = new Intent(this,MainActivity.class);
        intentAction.putExtras(imageBundle);

        if(isInBackground(getApplicationContext())) {
            Log.d(TAG,"messagexx : " );
            String notificationTitle;
            String notificationMessage;
            if(notification != null){
                notificationTitle = notification.getTitle();

                notificationMessage = notification.getBody();
            }else {
                notificationTitle = data.get("title");

                notificationMessage = data.get("body");
            }

            intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentAction = PendingIntent
                    .getActivity(this, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher);

            String imageUrl = data.get("image_url");

            // These static fields must be set before the constructor runs, because on API 26 and
            // later it creates the channel from them.
            OreoNotification.channelId = this.getString(R.string.notification_channel_id);
            OreoNotification.channelName = "NEWS";
            OreoNotification.channelDescription = "Firebase Cloud Messaging";

            OreoNotification oreoNotification = new OreoNotification(this);

            Notification.Builder builder = oreoNotification
                    .buildNotification(notificationTitle, notificationMessage,
                            pendingIntentAction, notificationSound,largeIcon,imageUrl, ++notificationId);

            // The fixed ID 0 means a new notification replaces any earlier one from this service.
            oreoNotification.getNotificationManager().notify(0, builder.build());

        }else{
            Log.d(TAG,"messagexx foreground: " );
            String notificationTitle;
            String notificationMessage;
            if(notification != null){
                notificationTitle = notification.getTitle();

                notificationMessage = notification.getBody();
            }else {
                notificationTitle = data.get("title");

                notificationMessage = data.get("body");
            }
            Bundle bundleImage = new Bundle();
            bundleImage.putString("image_url", data.get("image_url"));

            Intent intent = new Intent(this,MainActivity.class);
            intent.putExtras(bundleImage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // send a local broadcast sending the source information to the receivers (if any)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, and the
            // extras of the newest message replace the earlier ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher);

            String imageUrl = data.get("image_url");

            OreoNotification.channelId = this.getString(R.string.notification_channel_id);
            OreoNotification.channelName = "NEWS";
            OreoNotification.channelDescription = "Firebase Cloud Messaging";

            OreoNotification oreoNotification = new OreoNotification(this);

            Notification.Builder builder = oreoNotification
                    .buildNotification(notificationTitle, notificationMessage,
                            pendingIntent, notificationSound,largeIcon,imageUrl, ++notificationId);

            oreoNotification.getNotificationManager().notify(0, builder.build());

        }
    }

}
