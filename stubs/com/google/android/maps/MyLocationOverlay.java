/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves: keeps the
 * latest GPS fix from the LocationManager and runs what waits for the first one. It draws nothing.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager manager;
    private final List<Runnable> firstFix = new ArrayList<Runnable>();
    private GeoPoint location = null;

    public MyLocationOverlay(Context context, MapView mapView) {
        // mapView is ignored here; Google's overlay keeps it to draw on.
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void enableMyLocation() {
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    public void disableMyLocation() {
        manager.removeUpdates(this);
    }

    /**
     * Empty here; Google's overlay reads the orientation sensor and draws a compass.
     */
    public void enableCompass() {
    }

    public void disableCompass() {
    }

    /** null before the first fix */
    public GeoPoint getMyLocation() {
        return location;
    }

    /** runs at once when a fix is known, else on the first fix */
    public void runOnFirstFix(Runnable runnable) {
        if (location != null) runnable.run();
        else firstFix.add(runnable);
    }

    public void onLocationChanged(Location fix) {
        location = new GeoPoint((int) Math.round(fix.getLatitude() * 1e6), (int) Math.round(fix.getLongitude() * 1e6));
        for (Runnable runnable : firstFix) runnable.run();
        firstFix.clear();
    }
}
