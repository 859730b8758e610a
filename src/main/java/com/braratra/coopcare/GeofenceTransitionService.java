/*
 * Handles geofence events on the IntentService worker thread. Each intent is parsed into a
 * GeofencingEvent; errors are logged and dropped, and only enter or exit transitions go on to a
 * user notification and a server report. onHandleIntent drives the flow: getTransitionText picks
 * the localized status text, joinGeofenceIds builds the comma-separated request IDs,
 * sendNotification posts a notification that opens MapActivity, and sendTransitionEvent sends a
 * GET with the place names, the Firebase token and the numeric transition type. The static
 * notificationTitle and notificationSubtext are copied into OreoNotification's static fields on
 * each notification, so a change to them applies to the next one.
 */
package com.braratra.coopcare;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTransitionService extends IntentService {
    public static String notificationTitle = "Map Geofence";
    public static String notificationSubtext = "";
    private static final String tag =  GeofenceTransitionService.class.getSimpleName();
    /**
     * Holds the reply's "result" array as JSON text, written in the Volley response callback,
     * which Volley runs on the main thread by default.
     */
    private String lastResult;

    public GeofenceTransitionService() {
        // The tag also names the worker thread that IntentService creates.
        super(tag);
    }

    /**
     * Maps the three GeofenceStatusCodes below to log text; any other code gives "Unknown error.".
     */
    private static String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }

    /**
     * The request IDs are the marker titles given in LocationUpdatesService.createGeofence; IDs A
     * and B give "A, B", and an empty list gives an empty string, which later stops the server
     * report.
     */
    private String joinGeofenceIds(List<Geofence> geofences) {
        ArrayList<String> geofenceIds = new ArrayList<>();
        for (Geofence geofence : geofences) {
            Log.d(tag, "1x1"+geofence);
            geofenceIds.add(geofence.getRequestId());
        }
        return TextUtils.join(", ", geofenceIds);
    }

    /**
     * The result depends only on transitionType: enter and exit map to string resources, and any
     * other type yields null.
     */
    private String getTransitionText(int transitionType, List<Geofence> triggeringGeofences) {
        ArrayList<String> geofenceIds = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            geofenceIds.add(geofence.getRequestId());
        }
        String status = null;
        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            status = getString(R.string.GEOFENCE_TRANSITION_ENTER);
        } else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            status = getString(R.string.GEOFENCE_TRANSITION_EXIT);
        }
        return status;
    }

    /**
     * Posts a notification whose tap opens MapActivity for the given place names.
     */
    private void sendNotification(String message, String name) {
        Log.i(tag, "sendNotification: " + name);

        Intent notificationIntent = MapActivity.newIntent(getApplicationContext(), name);
        Log.i(tag, "notificationIntent: " + notificationIntent);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

        // Puts the parents declared for MapActivity under it, so Back from the opened activity
        // goes up that hierarchy.
        stackBuilder.addParentStack(MapActivity.class);

        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap delivers only the newest place names.
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // The channel id is assigned before the constructor runs; title and subtext are assigned
        // after it but before buildNotification.
        OreoNotification.channelId = getString(R.string.notification_channel_id);
        OreoNotification notification = new OreoNotification(this);
        OreoNotification.title = notificationTitle;
        OreoNotification.subtext = notificationSubtext;
        Notification.Builder builder = notification.buildNotification(
                message,
                name,
                notificationPendingIntent,
                alarmSound,
                largeIcon,
                "",
                0
        );
        // The fixed id 0 makes each notification replace the previous one rather than stack.
        notification.getNotificationManager().notify(0, builder.build());
    }
    /**
     * Reports one transition with a GET request on a queue of its own, stopped once the answer
     * arrives. Only the place name is URL-encoded; token and eventType are appended as given.
     */
    public void sendTransitionEvent(String placeName, String token, String eventType) {
        String encodedPlaceName;
        try {
            // Commas and spaces are escaped, so "A, B" becomes "A%2C+B".
            encodedPlaceName = URLEncoder.encode(placeName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this fallback to the raw name is not expected to
            // run.
            encodedPlaceName = placeName;
        }
        String url = "https://api.service.example/coop5/json/saveNotiEvent.php?placename="+encodedPlaceName+"&token="+token+"&eventtype="+eventType;
        Log.d("JSONResult", placeName);
        // Both listeners below capture this local queue, which works because it is never
        // reassigned.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        Log.d("JSONResult", response.toString());
                        try {

                            // Expects an object holding a "result" array; a reply that is not JSON
                            // or lacks the key throws JSONException, which is only printed.
                            JSONObject obj = new JSONObject(response);

                            lastResult = obj.getJSONArray("result").toString();
                            Log.d("JSONResult", lastResult.toString());

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                error.printStackTrace();
            }
        });
        // Each attempt waits up to 10000 ms; the retry count and backoff multiplier keep Volley's
        // defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(tag, "onHandleIntent(): ");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error ends handling here, so no notification or report is sent.
        if (geofencingEvent.hasError()) {
            String errorMessage = getErrorString(geofencingEvent.getErrorCode());
            Log.e(tag, errorMessage);
            return;
        }

        int transition = geofencingEvent.getGeofenceTransition();

        // Dwell and other transition types are ignored.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            Log.d(tag, "x"+"x"+triggeringGeofences);
            String transitionText = getTransitionText(transition, triggeringGeofences);
            String transitionName = joinGeofenceIds(triggeringGeofences);
            // The notification goes out before the token lookup, so it appears even when the
            // report is skipped.
            sendNotification(transitionText, transitionName);

            // getToken returns null while registration is still pending; the check below then
            // skips the report.
            String token = FirebaseInstanceId.getInstance().getToken();
            // The transition constant is sent as a number, e.g. enter as "1" and exit as "2".
            String eventType = String.valueOf(transition);

            // String.valueOf of an int is never empty, so the report depends only on a non-empty
            // name list and token.
            if (!TextUtils.isEmpty(transitionName) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(eventType)) {
                sendTransitionEvent(transitionName, token, eventType);
            }

        }
    }
}
