/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves: turns
 * points into pixels of a MapView, the centre at the view's middle, on a plain fixed scale.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    /** pixels per microdegree: one pixel for about a metre */
    public static final double SCALE = 0.1;

    private final MapView map;

    Projection(MapView map) {
        this.map = map;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        // Linear in microdegrees with no zoom, unlike Google's Mercator projection.
        out.x = map.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - map.center.getLongitudeE6()) * SCALE);
        out.y = map.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - map.center.getLatitudeE6()) * SCALE);
        return out;
    }
}
