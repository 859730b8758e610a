// Stand-in for the Google Maps SDK (a renderer, not rebuilt here): a marker's icon, an image or a
// pin of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /**
     * Holds only a text label, not an image.
     */
    private final String description;

    BitmapDescriptor(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
