/*
 * Shows a map of places fetched as JSON from a server, drawing each as a text label, a coloured
 * pin and a grey circle, and registers a geofence of the same radius around each pin. onCreate
 * reads the preferences, sets up the toolbar and map fragment, and builds the Play services
 * client. onStart connects that client and starts and binds LocationUpdatesService. onMapReady
 * loads the places, and onConnected reads the last location and starts fused updates that move the
 * current-location marker. The start and stop menu items drive the bound service, and their
 * enabled state follows the stored "requesting location updates" flag through the preference
 * listener.
 */
package com.braratra.coopcare;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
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
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        ResultCallback<Status>,
        SharedPreferences.OnSharedPreferenceChangeListener
{

    private static final String TAG = MapActivity.class.getSimpleName();

    private MapFragment mapFragment;
    private GoogleMap map;                        // API access point
    private GoogleApiClient googleApiClient;      // Google Play services API client
    /**
     * Rebuilt on every call to startLocationUpdates from the current updateInterval and
     * fastestInterval.
     */
    private LocationRequest locationRequest;
    /**
     * Read by createGeofencePendingIntent, which returns it instead of building a new
     * PendingIntent whenever it is non-null.
     */
    private PendingIntent geofencePendingIntent;

    /**
     * Milliseconds. readPreferences overwrites this in onCreate with the stored value, whose
     * fallback is "30000".
     */
    private int updateInterval = 60000; // 1 min default
    /**
     * Computed from the 60000 initial value, so it starts at 30000 ms. readPreferences sets it
     * again to half of the preference value.
     */
    private int fastestInterval = updateInterval/2; // 30 s default
    /**
     * The single orange marker placed by tapping the map. showGeofenceMarker removes the previous
     * one before adding, so at most one exists.
     */
    private Marker geofenceMarker;  // geofence marker
    /**
     * Shared by showCurrentLocationMarker and moveToCurrentLocation, which both remove the old
     * marker before adding a new one.
     */
    private Marker currentLocationMarker;   // user is here

    /**
     * Created in onCreate, registered with LocalBroadcastManager in onResume and unregistered in
     * onPause, so it receives only while the activity is in the foreground.
     */
    private GeofenceBroadcastReceiver geofenceReceiver;

    /**
     * 60 × 60 × 1000 = 3,600,000 ms. Each geofence registered by createGeofence expires after this
     * time.
     */
    private static long geofenceExpiration = 60*60*1000;            // 1 hour
    /**
     * In metres, used for both the geofence region and the drawn circle. It is static, so the
     * value written by readPreferences (fallback "3000") is shared by every instance.
     */
    private static float geofenceRadius =      5000.0f;

    /**
     * Both items stay null until onCreateOptionsMenu runs.
     */
    private MenuItem startMenuItem;
    private MenuItem stopMenuItem;

    /**
     * Stays null until serviceConnection receives the binder, and becomes null again if the
     * service disconnects. The start and stop menu items call into it.
     */
    private LocationUpdatesService locationService;
    private boolean bound = false;

    /**
     * Written by getLastKnownLocation from the cached fused location and by onLocationChanged with
     * each new fix.
     */
    private Location lastKnownLocation;

    /**
     * Holds the last parsed "MARKER" array. It is replaced on every successful response.
     */
    private JSONArray markers = null;

    /**
     * Fetches the place list and, for each entry, adds a label marker, a pin, a geofence and a
     * circle. It is called from onMapReady after map is assigned, because the response listener
     * draws on map.
     */
    private void loadMarkers() {
        // A new queue is created on every call and stopped once the answer arrives.
        RequestQueue queue = Volley.newRequestQueue(this.getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://maps.example/json/getLocation.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The queue was created only for this request, so it is stopped as soon as
                        // the answer arrives on either path.
                        queue.stop();
                        Log.d("JSONResult", response.toString());

                        // Renders each title into a bitmap so the label can be drawn as a marker
                        // icon.
                        IconGenerator iconFactory = new IconGenerator(getBaseContext());

                        try {
                            // A response without a "MARKER" array throws JSONException, and
                            // nothing is drawn. A failure partway through, such as a coordinate
                            // that is not a number, stops the loop, but places already processed
                            // stay on the map.
                            JSONObject json = new JSONObject(response);
                            markers = json.getJSONArray("MARKER");

                            for (int i = 0; i < markers.length(); i++) {
                                JSONObject place = markers.getJSONObject(i);

                                // All six keys are required, because getString throws
                                // JSONException for a missing key. org.json's getString also turns
                                // a numeric value into its text, so a type of 1 or "1" both
                                // compare equal to "1" below.
                                String latitude = place.getString("latitude");
                                String longitude = place.getString("longitude");
                                String title = place.getString("title");
                                String address = place.getString("address");
                                String tel = place.getString("tel");
                                String type = place.getString("type");

                                // text
                                iconFactory.setBackground(null);
                                iconFactory.setTextAppearance(R.style.TextAppearanceMapLabel);
                                MarkerOptions labelMarkerOptions = new MarkerOptions()
                                        .position(new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude)))
                                        .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(title)))
                                        .anchor(0.5f, 0.2f);
                                map.addMarker(labelMarkerOptions);
                                // Unknown or missing types stay blue. Types "2" and "4" both map
                                // to violet.
                                Float iconcolor=BitmapDescriptorFactory.HUE_BLUE;
                                if ("1".equals(type)){
                                    iconcolor=BitmapDescriptorFactory.HUE_GREEN;
                                }else if("2".equals(type)){
                                    iconcolor=BitmapDescriptorFactory.HUE_VIOLET;
                                }else if("3".equals(type)){
                                    iconcolor=BitmapDescriptorFactory.HUE_CYAN;
                                }else if("4".equals(type)){
                                    iconcolor=BitmapDescriptorFactory.HUE_VIOLET;
                                }

                                // The pin sits at the same position as the label. Its info window
                                // shows the title, with the snippet "address Tel. tel", for
                                // example "Main St 1 Tel. 12345".
                                MarkerOptions pinMarkerOptions = new MarkerOptions()
                                        .position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)))
                                        .title(title)
                                        .snippet(address+ " Tel. " +tel)
                                        .visible(true)
                                        .icon(BitmapDescriptorFactory.defaultMarker(iconcolor));
                                Marker itemMarker = map.addMarker(pinMarkerOptions);
                                // The map shows only one info window at a time, so after the loop
                                // only the last place's window stays open.
                                itemMarker.showInfoWindow();
                                Log.i(TAG, "itemMarker :"+ itemMarker);
                                LatLng dstLatLng = itemMarker.getPosition();
                                // The map's marker ID becomes the geofence request ID, so a
                                // transition for a fence can be matched to this pin's ID.
                                String markerID = itemMarker.getId();


                                // Each place gets its own GeofencingRequest with a single fence,
                                // and it is added separately.
                                Geofence geofence = createGeofence(dstLatLng, geofenceRadius, markerID);
                                GeofencingRequest geofenceRequest = createGeofenceRequest(geofence);
                                addGeofence(geofenceRequest);

                                // The circle uses the same radius in metres as the fence, so it
                                // outlines the area that triggers transitions. The alphas of 50
                                // and 100 out of 255 keep the map visible underneath.
                                CircleOptions circleOptions = new CircleOptions()
                                        .center(pinMarkerOptions.getPosition())
                                        .strokeColor(Color.argb(50, 70, 70, 70))
                                        .fillColor(Color.argb(100, 150, 150, 150))
                                        .radius(geofenceRadius);

                                // Draw a circle around this marker
                                map.addCircle(circleOptions);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        error.printStackTrace();
                        Toast.makeText(MapActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
        // Each attempt times out after 10 s, with one retry and a backoff multiplier of 1.0, so
        // the retry waits 20 s (10 + 10 × 1.0). That is about 30 s before the error listener shows
        // its toast.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the request starts it asynchronously. Volley calls the listeners on the main
        // thread, where touching map is allowed.
        queue.add(stringRequest);
    }
    /**
     * Builds an intent that opens this activity and carries the given flag under the extra key
     * "NOTIFICATION MSG".
     */
    public static Intent newIntent(Context packageContext, String notificationFlag) {
        Intent intent = new Intent(packageContext, MapActivity.class);
        intent.putExtra("NOTIFICATION MSG", notificationFlag);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain false, the XML defaults are written only if they have not been applied
        // before, so values the user has already saved are kept. This must run before
        // readPreferences so the keys exist.
        androidx.preference.PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        // Runs before the map and the API client are set up, so the intervals and radius are ready
        // before location updates or geofences use them.
        readPreferences();

        geofenceReceiver = new GeofenceBroadcastReceiver();

        setContentView(R.layout.fragment_map);
        setUpToolbar();
        // This only requests the map. onMapReady follows asynchronously and performs the first
        // loadMarkers.
        setUpMapFragment();

        // Only builds the client. The connection is made in onStart and closed in onStop.
        createGoogleApi();
    }

    /**
     * Reads the interval and radius, stored as strings, and copies the background flag into
     * LocationPreferences. For example, "30000" gives updateInterval 30000 and fastestInterval
     * 15000, and "3000" gives a 3000 m radius. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public void readPreferences(){
        SharedPreferences myPreferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        updateInterval = Integer.parseInt(myPreferences.getString(
                getString(R.string.interval_key), "30000"));
        fastestInterval = updateInterval / 2;
        geofenceRadius = Integer.parseInt(myPreferences.getString(
                getString(R.string.radius_key), "3000"));
        boolean updatesInBackground = myPreferences.getBoolean(this.getString(R.string.map_noti_bg_key),
                true);
        // Both branches store the value of updatesInBackground, and onCreateOptionsMenu later
        // reads it to set the menu state.
        if (updatesInBackground) {
            LocationPreferences.setRequestingLocationUpdates(this, true);
        } else {
            LocationPreferences.setRequestingLocationUpdates(this, false);
        }
    }

    /**
     * Turns on the up arrow, whose click arrives as android.R.id.home in onOptionsItemSelected and
     * finishes the activity.
     */
    public void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * This stores the start and stop items. setButtonsState dereferences them, so it must not run
     * before this method.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_menu, menu);

        startMenuItem = menu.findItem(R.id.startservicegeofence);
        stopMenuItem = menu.findItem(R.id.stopservicegeofence);
        Log.d(TAG, "mRequestLocationUpdatesButton : "+ startMenuItem);
        // Enables exactly one of the two items, based on the flag stored by LocationPreferences.
        setButtonsState(LocationPreferences.isRequestingLocationUpdates(this));
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Without fine location permission, askPermission shows the prompt and
            // onRequestPermissionsResult starts updates if it is granted.
            case R.id.startservicegeofence:
                if (!hasLocationPermission())
                    askPermission();
                else {
                    // locationService is the object handed over by serviceConnection after the
                    // bind made in onStart.
                    locationService.requestLocationUpdates();
                    Log.d(TAG, " mService.requestLocationUpdates() : " + locationService);
                }
                return true;
            case R.id.stopservicegeofence:
                locationService.removeLocationUpdates();
                return true;
            case R.id.mapsetting:
                // Preference changes made there reach onSharedPreferenceChanged only while the
                // listener is registered, between onStart and onStop.
                Intent intent = new Intent(this, SettingsMapActivity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * map must be assigned before loadMarkers, since the asynchronous response draws on it. The
     * click listeners are attached afterwards.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady()");
        map = googleMap;
        loadMarkers();

        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);

    }
    @Override
    public void onMapClick(LatLng latLng) {
        Log.d(TAG, "onMapClick("+latLng +")");
        // Each tap moves the single orange marker to the tapped point.
        showGeofenceMarker(latLng);
    }
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d(TAG, "onMarkerClickListener: " + marker.getPosition() );
        // Returning false keeps the map's default handling, which centres the camera on the marker
        // and opens its info window.
        return false;
    }
    /**
     * Receives the outcome of each addGeofences call in addGeofence. The status is only logged.
     */
    @Override
    public void onResult(Status status) {
        Log.i(TAG, "onResult: " + status);
        status.isSuccess();
    }
    /**
     * Called after googleApiClient.connect in onStart. getLastKnownLocation draws the marker and
     * starts updates, and then moveToCurrentLocation redraws it and always animates the camera,
     * whatever the "move_position" preference says.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "onConnected()");

        getLastKnownLocation();
        if (lastKnownLocation != null) {

            LatLng myLatLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            moveToCurrentLocation(myLatLng);

        }
    }
    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "onConnectionSuspended()");
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.w(TAG, "onConnectionFailed()");
    }
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged [" + location + "]");
        // Fixes arrive from the fused updates that startLocationUpdates registers with this
        // activity as the listener.
        lastKnownLocation = location;
        showActualLocation(location);
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        googleApiClient.connect();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        Intent intent = new Intent(this, LocationUpdatesService.class);
        // The service is started before it is bound, so it keeps running after onStop unbinds it.
        // BIND_AUTO_CREATE creates it if needed.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "onStart  : " + bound);
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
        // The bound check matters because unbindService throws IllegalArgumentException for a
        // connection that is not bound.
        if (bound) {
            // Unbind from the service.
            unbindService(serviceConnection);
            bound = false;
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // This pairs with the registration in onResume, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(geofenceReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult()mService");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 999 is the request code passed by askPermission, and the two must stay equal. Only the
        // first result is checked because only ACCESS_FINE_LOCATION is requested.
        if (requestCode == 999) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant, this reads the last location, starts the activity's fused updates
                // and asks the service to start its own updates.
                getLastKnownLocation();
                locationService.requestLocationUpdates();
            } else {
                onPermissionsDenied();
                // Re-enables the start item and disables stop after a refusal.
                setButtonsState(false);
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Only local broadcasts whose action is "com.braratra.coopcare.broadcast" reach
        // geofenceReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(geofenceReceiver, new IntentFilter("com.braratra.coopcare.broadcast"));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged()");
            // Only this key changes the menu. Interval and radius changes are read only by
            // readPreferences in onCreate, so they take effect the next time the activity is
            // created.
            if (key.equals("requesting_location_updates") ) {
                setButtonsState(sharedPreferences.getBoolean("requesting_location_updates",
                        false));

        }

    }

    /**
     * Builds an orange marker titled with the raw coordinates, for example "48.1, 11.5". Nothing
     * is drawn while map is still null.
     */
    private void showGeofenceMarker(LatLng latLng) {
        Log.i(TAG, "markerForGeofence("+latLng+")");
        String title = latLng.latitude + ", " + latLng.longitude;
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                .title(title);

        if ( map!=null ) {

            if ( geofenceMarker != null )
                geofenceMarker.remove();

            geofenceMarker = map.addMarker(markerOptions);
        }
    }
    /**
     * Replaces the current-location marker and moves the camera to it at zoom 15, but only when
     * the "move_position" preference is true, which is also its default.
     */
    private void showCurrentLocationMarker(LatLng latLng) {
        Log.i(TAG, "markerLocation("+latLng+")");
        String title = getString(R.string.you_current_location);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .title(title);
        if ( map!=null ) {
            if (  currentLocationMarker != null )
                currentLocationMarker.remove();
            currentLocationMarker = map.addMarker(markerOptions);
            currentLocationMarker.showInfoWindow();

            SharedPreferences myPreferences
                    = PreferenceManager.getDefaultSharedPreferences(this);
            Boolean movePosition = myPreferences.getBoolean("move_position",true);
            Log.i(TAG, "movePosition = " + movePosition.toString());
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 15f);
            if(movePosition){
                map.animateCamera(update);
            }
        }
    }

    /**
     * Does the same as showCurrentLocationMarker but always animates the camera, ignoring
     * "move_position". It is used once per connection in onConnected.
     */
    private void moveToCurrentLocation(LatLng latLng) {
        Log.i(TAG, "markerLocation("+latLng+")");
        String title = getString(R.string.you_current_location);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .title(title);
        if ( map!=null ) {
            if (  currentLocationMarker != null )
                currentLocationMarker.remove();
            currentLocationMarker = map.addMarker(markerOptions);
            currentLocationMarker.showInfoWindow();

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 15f);
                map.animateCamera(update);
        }
    }
    private void onPermissionsDenied() {
        Log.w(TAG, "permissionsDenied()");
    }

    /**
     * Exactly one of the two items is enabled at any time. startMenuItem and stopMenuItem must
     * already be set by onCreateOptionsMenu.
     */
    private void setButtonsState(boolean requestingLocationUpdates) {
        Log.d(TAG, "setButtonsState() : "+requestingLocationUpdates);
        if (requestingLocationUpdates) {
            Log.d(TAG, "requestingLocationUpdates : "+ true);
            startMenuItem.setEnabled(false);
            stopMenuItem.setEnabled(true);
        } else {
            Log.d(TAG, "requestingLocationUpdates : "+ false);
            startMenuItem.setEnabled(true);
            stopMenuItem.setEnabled(false);
        }
    }
    /**
     * Asks for high-accuracy fixes at updateInterval, accepting them as often as fastestInterval,
     * for example every 30 s but no faster than 15 s. Without permission, nothing is requested and
     * no prompt is shown.
     */
    private void startLocationUpdates() {
        Log.i(TAG, "startLocationUpdates()");

        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(updateInterval)
                .setFastestInterval(fastestInterval);

        // The final argument to requestLocationUpdates() is a LocationListener.
        if (hasLocationPermission())
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    private void showActualLocation(Location location) {
        Log.i(TAG, "writeActualLocation : ");
        // Converts the fix to a LatLng for the marker. Any accuracy or time data on the Location
        // is dropped.
        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        showCurrentLocationMarker(currentLatLng);
    }

    /**
     * lastKnownLocation must be non-null here, and the only caller checks that first.
     */
    private void showLastLocation() {
        Log.i(TAG, "writeLastLocation : ");
        showActualLocation(lastKnownLocation);
    }

    /**
     * Registers one fence request with a shared PendingIntent, and the result arrives in onResult.
     */
    private void addGeofence(GeofencingRequest request) {
        Log.d(TAG, "addGeofence");
        // Without permission, or while the client is not connected, this is skipped without a
        // prompt, so the circles are drawn but the fences are not registered.
        if (hasLocationPermission() && googleApiClient.isConnected())
            LocationServices.GeofencingApi.addGeofences(googleApiClient, request,
                    createGeofencePendingIntent()).setResultCallback(this);
    }

    /**
     * The prompt is asynchronous, so callers continue at once. The answer arrives in
     * onRequestPermissionsResult with code 999.
     */
    private void askPermission() {
        Log.d(TAG, "askPermission()");
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                999
        );
    }

    // Check for permission to access Location
    private boolean hasLocationPermission() {
        Log.d(TAG, "checkPermission()");
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Builds a circular fence around the position, for example 3000 m around the pin. It reports
     * both entering and exiting and expires after geofenceExpiration.
     */
    private Geofence createGeofence(
            LatLng geofenceItemLatLng,
            float geofenceItemRad,
            String geofenceItemId ) {
        Log.d(TAG, "createMultiGeofence");
        return new Geofence.Builder()
                .setRequestId(geofenceItemId)
                .setCircularRegion(
                        geofenceItemLatLng.latitude,
                        geofenceItemLatLng.longitude,
                        geofenceItemRad
                )
                .setExpirationDuration(geofenceExpiration)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, repeated calls for the same service intent
     * yield the same PendingIntent, so every fence delivers transitions to
     * GeofenceTransitionService through one token.
     */
    private PendingIntent createGeofencePendingIntent() {
        Log.d(TAG, "createGeofencePendingIntent");
        if ( geofencePendingIntent != null )
            return geofencePendingIntent;

        Intent intent = new Intent(this, GeofenceTransitionService.class);

        return PendingIntent.getService(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest createGeofenceRequest(Geofence geofence) {
        Log.d(TAG, "createGeofenceRequest");
        // INITIAL_TRIGGER_ENTER makes a fence fire an enter transition right away if the device is
        // already inside it when the fence is added.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build();
    }
    private void createGoogleApi() {
        Log.d(TAG, "createGoogleApi()");
        // The null check keeps a single client for the activity's lifetime, so onStart and onStop
        // always connect and disconnect the same object.
        if ( googleApiClient == null ) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi( LocationServices.API )
                    .build();
        }
    }

    /**
     * With permission, this reads the cached fused location, which may be null before any fix,
     * draws it if present and then starts continuous updates. Without permission, it only shows
     * the prompt.
     */
    private void getLastKnownLocation() {
        Log.d(TAG, "getLastKnownLocation()");
        if ( hasLocationPermission() ) {
            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if ( lastKnownLocation != null ) {
                Log.i(TAG, "LasKnown location. " +
                        "Long: " + lastKnownLocation.getLongitude() +
                        " | Lat: " + lastKnownLocation.getLatitude());
                showLastLocation();
            } else {
                Log.w(TAG, "No location retrieved yet");
            }

            startLocationUpdates();
        } else
            askPermission();
    }
    private void setUpMapFragment() {
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady on the main thread. findFragmentById uses the
        // framework fragment manager, matching the MapFragment type.
        mapFragment.getMapAsync(this);

    }
    /**
     * Casts the binder to LocationUpdatesService.LocalBinder to reach the service object directly,
     * and records whether the activity is bound.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            locationService = binder.getService();
            Log.d(TAG, "onServiceConnected-mService : " + locationService);
            bound = true;

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Service bound");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This runs when the service's connection is lost unexpectedly, not after
            // unbindService, so onStop clears bound itself.
            locationService = null;
            Log.d(TAG, "onServiceDisconnected-mService : " + locationService);
            bound = false;
        }
    };
}
