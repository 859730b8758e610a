// Stand-in for the Google Maps SDK's Marker (a renderer, not rebuilt here).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    /**
     * Keeps the given options, so changing them later changes this marker; the SDK's marker does
     * not follow its options.
     */
    private final MarkerOptions options;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.removeMarker(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    /** One line of the map's listing. */
    public String describe(boolean infoWindowShown) {
        return "marker " + id + (options.title == null ? "" : " \"" + options.title + "\"")
                + " " + (options.icon == null ? "pin" : options.icon) + " at " + options.position
                + (options.visible ? "" : " hidden")
                + (infoWindowShown && options.snippet != null ? " [" + options.snippet + "]" : "");
    }

    @Override
    public String toString() {
        return describe(false);
    }
}
