// Stand-in for the Google Maps SDK (a renderer, not rebuilt here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_CYAN = 180.0f;
    public static final float HUE_BLUE = 240.0f;
    public static final float HUE_VIOLET = 270.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Keeps only the image size as text, not its pixels.
        return new BitmapDescriptor("image " + image.getWidth() + "x" + image.getHeight());
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("pin hue " + hue);
    }
}
