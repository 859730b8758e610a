/*
 * Runs a bound and started service that tracks the device location and registers geofences around
 * markers fetched from a server. Two location paths coexist: a FusedLocationProviderClient with
 * locationCallback, whose fixes broadcastLocation forwards as local broadcasts, and a
 * GoogleApiClient that, once connected, reads the last location and starts high-accuracy updates
 * delivered to onLocationChanged. When the last client unbinds outside a configuration change and
 * updates are enabled in LocationPreferences, the service fetches markers, adds one geofence per
 * marker whose transitions go to GeofenceTransitionService, and moves itself to the foreground; a
 * later bind or rebind takes it out again. Interval and radius are read from shared preferences in
 * onCreate into static fields shared by every instance.
 */
package com.braratra.coopcare;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdatesService extends Service
        implements ResultCallback<Status>, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String tag = LocationUpdatesService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();

    private Location lastKnownLocation;
    private Location lastLocation;
    /**
     * Static, so loadPreferences in any instance overwrites it; 10000 holds only until onCreate
     * reads the preference, whose default is 30000.
     */
    private static long updateInterval = 10000L; // in ms
    /**
     * Computed at class load from the initial interval; loadPreferences recomputes it as half the
     * new interval.
     */
    private static long fastestInterval = updateInterval / 2;
    /**
     * One hour in milliseconds; each geofence expires that long after it is added.
     */
    private static long geofenceExpiration = 60 * 60 * 1000;
    /**
     * In meters; loadPreferences replaces it with the radius preference, default 3000.
     */
    private static float geofenceRadius = 5000.0f;

    private Handler handler;
    private LocationRequest locationRequest;
    private LocationRequest foregroundRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * Set by a configuration change and cleared on bind or rebind, so an unbind caused by a
     * configuration change does not put the service into the foreground.
     */
    private boolean changingConfiguration = false;
    private NotificationManager notificationManager;
    private PendingIntent geofencePendingIntent;

    public GoogleApiClient googleApiClient;
    /**
     * Replaced by each loadMarkersAsGeofences response, even when a later marker in it fails to
     * parse.
     */
    private JSONArray markers;

    /**
     * Lets clients in the same process that bind get the service instance directly.
     */
    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }
    @Override
    public IBinder onBind(Intent i) {
        Log.i(tag, "in onBind()");
        // Once a client binds, the service leaves foreground state and removes its notification.
        stopForeground(true);
        changingConfiguration = false;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(tag, "in onRebind()");
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(tag, "Last client unbound from service");
        // Returning true below makes the system call onRebind, not onBind, when a client binds
        // again.
        if (!changingConfiguration && LocationPreferences.isRequestingLocationUpdates(this)) {
            Log.i(tag, "Starting foreground service");
            // Markers load asynchronously, so the geofences are added after startForeground has
            // already run.
            loadMarkersAsGeofences();
            // The fixed id 12345678 identifies the ongoing notification that stopForeground in
            // onBind and onRebind removes.
            startForeground(12345678, getNotification());

        }
        return true;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changingConfiguration = true;
    }

    @Override
    public void onCreate() {
        // With readAgain false the defaults from root_preferences are applied only once, so stored
        // user values are kept and loadPreferences finds every key set.
        androidx.preference.PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        loadPreferences();
        // Connecting is asynchronous; onConnected later reads the last location and starts
        // updates.
        buildGoogleApiClient();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Each batch of fused locations forwards only its most recent fix.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                broadcastLocation(locationResult.getLastLocation());
                Log.i(tag, "mLocationCallback");
            }
        };
        // Comes after loadPreferences so the request uses the preferred interval.
        createLocationRequest();
        requestLastLocation();

        HandlerThread handlerThread = new HandlerThread(tag);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channel "channel_01" must exist on Android O and later before getNotification's
        // notification is posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel =
                    new NotificationChannel("channel_01", name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    private boolean hasLocationPermission() {
        Log.d(tag, "checkPermission()");
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        Log.i(tag, "startLocationUpdates()");
        // A fresh request on each call, built from the static intervals current at that moment;
        // its updates go to onLocationChanged through the GoogleApiClient, not to
        // locationCallback.
        foregroundRequest = LocationRequest.create();
        foregroundRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        foregroundRequest.setInterval(updateInterval);
        foregroundRequest.setFastestInterval(fastestInterval);
        // Without permission no updates are requested and nothing is reported.
        if (hasLocationPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, foregroundRequest, this);
        }
    }
    private PendingIntent createGeofencePendingIntent() {
        Log.d(tag, "createGeofencePendingIntent");
        if ( geofencePendingIntent != null )
            return geofencePendingIntent;

        Intent intent = new Intent( this, GeofenceTransitionService.class);
        // The same component and request code 0 give back the same PendingIntent on each call, so
        // every geofence reports to one GeofenceTransitionService target.
        return PendingIntent.getService( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
    }

    private GeofencingRequest createGeofenceRequest(Geofence geofence) {
        Log.d(tag, "createGeofenceRequest");
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER fires an enter event at once when the device is already inside the
        // fence as it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(geofence);
        return builder.build();
    }
    private void createLocationRequest() {
        // Used by requestLocationUpdates; unlike foregroundRequest, it is built once, in onCreate.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    private Geofence createGeofence( LatLng latLng, float radius, String name ) {
        Log.d(tag, "createMultiGeofence");
        Geofence.Builder builder = new Geofence.Builder();
        // The name becomes the ID that GeofenceTransitionService shows and reports; two markers
        // with the same title share an ID, so the later add replaces the earlier fence.
        builder.setRequestId(name);
        builder.setCircularRegion( latLng.latitude, latLng.longitude, radius );
        builder.setExpirationDuration( geofenceExpiration );
        // Dwell is not requested, matching the enter/exit filter in GeofenceTransitionService.
        builder.setTransitionTypes( Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT );
        return builder.build();
    }

    private void getLastKnownLocation() {
        Log.d(tag, "getLastKnownLocation()");
        if (hasLocationPermission()) {
            // Null when no fix has been obtained yet.
            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (lastKnownLocation != null) {
                Log.i(tag, "LasKnown location. " +
                        "Long: " + lastKnownLocation.getLongitude() +
                        " | Lat: " + lastKnownLocation.getLatitude());
            } else {
                Log.w(tag, "No location retrieved yet");
            }
            // Updates start whether or not a last location was found.
            startLocationUpdates();
        }
    }
    private void requestLastLocation() {
        try {
            // Completes asynchronously; lastLocation stays null until this or a location callback
            // sets it.
            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        lastLocation = task.getResult();
                    } else {
                        Log.w(tag, "Failed to get location.");
                    }
                }
            });
        } catch (SecurityException unlikely) {
            Log.e(tag, "Lost location permission." + unlikely);
        }
    }

    private void broadcastLocation(Location location) {
        Log.i(tag, "New location: " + location);
        // Keeps lastLocation current for the foreground notification text.
        lastLocation = location;
        // A local broadcast stays inside this app; receivers match this action and read the
        // location extra under the key below.
        Intent intent = new Intent("com.braratra.coopcare.broadcast");
        intent.putExtra("com.braratra.coopcare.location", location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The check queries the running services on each fix and only affects logging.
        if (isServiceRunningInForeground(this)) {
            Log.i(tag, "serviceIsRunningInForeground: " + location);
        }
    }
    private Notification getNotification() {
        Log.e(tag, "getNotification() ");
        Intent intent = new Intent(this, LocationUpdatesService.class);
        // The text is fixed when the notification is built and is not refreshed as the location
        // changes.
        final String text = LocationPreferences.describeLocation(lastLocation);
        // This extra makes onStartCommand treat the start as a stop request, so the second action
        // ends location updates.
        intent.putExtra("com.braratra.coopcare.started_from_notification", true);
        PendingIntent servicePendingIntent = PendingIntent.getService(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // With flags 0, an existing PendingIntent for MapActivity is reused unchanged.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MapActivity.class),
                0
        );

        // The single-argument builder sets no channel; the channel is added below on Android O and
        // later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.addAction(R.drawable.ic_stat_ic_notification, getString(R.string.launch_activity), activityPendingIntent);
        builder.addAction(R.drawable.ic_stat_ic_notification, getString(R.string.remove_location_updates), servicePendingIntent);

        builder.setSound(null);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(R.mipmap.ic_launcher_round);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_01");
        }
        return builder.build();
    }
    public void removeLocationUpdates() {
        Log.i(tag, "Removing location updates");
        try {
            // Removes only the callback-based updates; the GoogleApiClient updates end with the
            // disconnect in onDestroy.
            fusedLocationClient.removeLocationUpdates(locationCallback);
            // Cleared before stopSelf so a later unbind does not put the service into the
            // foreground.
            LocationPreferences.setRequestingLocationUpdates(this, false);
            stopSelf();
        } catch (SecurityException unlikely) {
            // On failure the flag stays true, since updates are still active.
            LocationPreferences.setRequestingLocationUpdates(this,  true);
            Log.e(tag, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }
    public void requestLocationUpdates() {
        Log.i(tag, "Requesting location updates");
        // Set first so onUnbind sees updates as enabled; reset below if permission is missing.
        LocationPreferences.setRequestingLocationUpdates(this, true);
        // Being started keeps the service alive after its clients unbind, so it can go on in the
        // foreground.
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        try {
            // Callbacks run on the calling thread's looper, so the caller needs one, such as the
            // main thread.
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback, Looper.myLooper());

        } catch (SecurityException unlikely) {
            LocationPreferences.setRequestingLocationUpdates(this, false);
            Log.e(tag, "Lost location permission. Could not request updates. " + unlikely);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, "Service started");
        // START_NOT_STICKY below keeps the system from restarting the service with a null intent.
        boolean startedFromNotification = intent.getBooleanExtra("com.braratra.coopcare.started_from_notification",
                false);

        // True only for starts from the notification's remove-updates action.
        if (startedFromNotification) {
            removeLocationUpdates();
            // removeLocationUpdates calls stopSelf only when removal succeeds; this call also
            // stops the service when permission was lost.
            stopSelf();
        }
        // After the system kills the service, it is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }
    public boolean isServiceRunningInForeground(Context context) {
        Log.i(tag, "serviceIsRunningInForeground : " + context);

        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // On newer Android versions getRunningServices returns only the caller's own services,
        // which is enough to find this class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (LocationUpdatesService.class.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are stored as strings; a value that is not a number makes parseInt throw
        // NumberFormatException out of onCreate.
        String interval = prefs.getString(getString(R.string.interval_key), "30000");
        updateInterval = Integer.parseInt(interval);
        // Integer division halves it, e.g. 30000 gives 15000.
        fastestInterval = updateInterval / 2;

        interval = prefs.getString(getString(R.string.radius_key), "3000");
        // The int is widened to float meters, e.g. "3000" gives 3000.0.
        geofenceRadius = Integer.parseInt(interval);

        // Copies the background-notification preference, default true, into LocationPreferences,
        // which onUnbind checks.
        Boolean status = prefs.getBoolean(getString(R.string.map_noti_bg_key), true);
        if (status) {
            LocationPreferences.setRequestingLocationUpdates(this, true);
        } else {
            LocationPreferences.setRequestingLocationUpdates(this, false);
        }

    }
    /**
     * Fetches markers and adds one geofence per marker, each in its own request. Every marker
     * needs all eight keys read below. A missing key throws JSONException, and a coordinate that is
     * not a number throws NumberFormatException; either ends the loop, so earlier markers stay added
     * and later ones are skipped. The queue is stopped once the answer arrives.
     */
    public void loadMarkersAsGeofences(){
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        String url = "https://api.service.example/coop5/json/getLocation.php";
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        Log.d("JSONResult", response.toString());
                        try {

                            JSONObject json = new JSONObject(response);
                            markers = json.getJSONArray("MARKER");

                            for(int i=0;i<markers.length();i++) {
                                JSONObject obj = markers.getJSONObject(i);
                                String latitude_str = obj.getString("latitude");
                                String longitude_str = obj.getString("longitude");
                                String marker_str = obj.getString("marker");
                                String title_str = obj.getString("title");
                                String address_str = obj.getString("address");
                                String fax_str = obj.getString("fax");
                                String tel_str = obj.getString("tel");
                                String email = obj.getString("email");

                                LatLng location = new LatLng(Double.parseDouble(latitude_str),Double.parseDouble(longitude_str));

                                // Uses the static radius current when the response arrives, not
                                // when the request was sent.
                                Geofence geofence = createGeofence(location, geofenceRadius, title_str);
                                GeofencingRequest geofenceRequest = createGeofenceRequest(geofence);
                                // One GeofencingRequest per marker, so each add is a separate call
                                // with its own result.
                                addGeofence(geofenceRequest);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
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
    /**
     * Without fine-location permission, or once the client is disconnected, the request is dropped
     * without notice. The result goes to onResult.
     */
    public void addGeofence(GeofencingRequest geofenceRequest) {
        Log.d(tag, "addGeofence");
        if (hasLocationPermission() && googleApiClient.isConnected()) {
            Log.d(tag, "addGeofence : "+googleApiClient.isConnected()+", "+googleApiClient.isConnecting());
            // createGeofencePendingIntent supplies the shared target for every fence's
            // transitions.
            LocationServices.GeofencingApi.addGeofences(
                    googleApiClient,
                    geofenceRequest,
                    createGeofencePendingIntent()
            ).setResultCallback(this);
        }
    }
    @Override
    public void onResult(Status status) {

    }
    @Override
    public void onLocationChanged(Location location) {
        Log.d(tag, "xxonLocationChanged ["+location+"]");
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message before the looper quits.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        // Disconnecting also ends the updates that startLocationUpdates requested.
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(tag, "onConnected()");
        // Runs on every connection, including after onConnectionSuspended reconnects, so updates
        // are requested again each time.
        getLastKnownLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects right away; success calls onConnected again.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    protected void buildGoogleApiClient() {
        Log.d(tag, "createGoogleApi xxx()");
        // Builds and connects only once per instance.
        if ( googleApiClient == null ) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder( this );
            builder.addConnectionCallbacks( this );
            builder.addOnConnectionFailedListener( this );
            builder.addApi( LocationServices.API );
            googleApiClient = builder.build();
            googleApiClient.connect();
        }
    }
}
