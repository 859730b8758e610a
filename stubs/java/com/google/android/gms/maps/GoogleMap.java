// Stand-in for the Google Maps SDK's GoogleMap (a renderer, not rebuilt here): holds the markers,
// circles and camera, and keeps the fragment's text view listing them. Screen points map to
// positions by a plain linear projection around the camera (256 px for 360 degrees at zoom 0).
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    /** How near, in pixels, a tap must be to a marker to hit it. */
    private static final float TOUCH_SLOP = 24f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final TextView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private int nextMarkerId;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;
    private Marker infoWindowMarker;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(TextView view) {
        this.view = view;
        refresh();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        refresh();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        refresh();
        return circle;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        refresh();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Called by Marker. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
        refresh();
    }

    /** Called by Marker: one info window shows at a time. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        refresh();
    }

    void tap(float x, float y, int width, int height) {
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, cameraZoom));
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            double markerX = width / 2.0 + (marker.getPosition().longitude - cameraTarget.longitude) / degreesPerPixel;
            double markerY = height / 2.0 - (marker.getPosition().latitude - cameraTarget.latitude) / degreesPerPixel;
            if (Math.abs(markerX - x) <= TOUCH_SLOP && Math.abs(markerY - y) <= TOUCH_SLOP) {
                // When the listener returns false, only the info window opens and the camera stays
                // put, unlike the real map, which also moves the camera to the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(new LatLng(
                    cameraTarget.latitude - (y - height / 2.0) * degreesPerPixel,
                    cameraTarget.longitude + (x - width / 2.0) * degreesPerPixel));
        }
    }

    private void refresh() {
        StringBuilder text = new StringBuilder("camera " + cameraTarget + " zoom " + cameraZoom);
        for (Marker marker : markers) {
            text.append('\n').append(marker.describe(marker == infoWindowMarker));
        }
        for (Circle circle : circles) {
            text.append('\n').append(circle);
        }
        view.setText(text);
    }
}
