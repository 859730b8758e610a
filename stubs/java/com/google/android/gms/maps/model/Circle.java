// Stand-in for the Google Maps SDK's Circle (a renderer, not rebuilt here).
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return "circle at " + options.center + " radius " + options.radius + " m";
    }
}
