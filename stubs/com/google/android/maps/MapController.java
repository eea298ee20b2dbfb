/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves: moves the
 * centre of its MapView.
 */
package com.google.android.maps;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    /** centres the map on the point at once; a null point throws NullPointerException */
    public void animateTo(GeoPoint point) {
        // Google's controller animates the move; this jumps there.
        map.center = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
        map.invalidate();
    }
}
