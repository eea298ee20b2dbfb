package com.garrotix.crumbs;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.ArrayList;

/**
 * A Map with Crumbs
 */
public class BreadMap extends MapView {
    /** save the Crumbs activity which we belong to */
    protected Crumbs ctx = null;

    /** show our position */
    protected MyLocationOverlay mylocationoverlay = null;

    /** draw our path */
    protected PathOverlay pathoverlay = null;

    /**
     * {@inheritDoc}
     * @see com.google.android.maps.MapView#MapView(Context,AttributeSet)
     */
    public BreadMap(Context ctx,AttributeSet attrs) {
        super(ctx,attrs);

        // the cast means this view only works inside a Crumbs activity; any other Context throws
        // ClassCastException while the view is being built.
        this.ctx = (Crumbs) ctx;
        initialize();
    }

    /**
     * {@inheritDoc}
     * @see com.google.android.maps.MapView#MapView(Context,AttributeSet,int)
     */
    public BreadMap(Context ctx,AttributeSet attrs,int defStyle) {
        super(ctx,attrs,defStyle);

        this.ctx = (Crumbs) ctx;
        initialize();
    }

    /**
     * {@inheritDoc}
     * @see com.google.android.maps.MapView#MapView(Context,String)
     */
    public BreadMap(Context ctx,String apiKey) {
        super(ctx,apiKey);

        this.ctx = (Crumbs) ctx;
        initialize();
    }

    /** prepare all our startup routines */
    protected void initialize() {
        setBuiltInZoomControls(true);

        // overlays draw in list order, so the path goes in first and the position marker is drawn
        // on top of it.
        getOverlays().add(pathoverlay = new PathOverlay());
        getOverlays().add(mylocationoverlay = new MyLocationOverlay(ctx,this));

        mylocationoverlay.enableCompass();
        mylocationoverlay.enableMyLocation();

        // the map animates to the first fix only once; later fixes do not move the map.
        mylocationoverlay.runOnFirstFix(new Runnable() {
            public void run() {
                // center on our first fix
                getController().animateTo(mylocationoverlay.getMyLocation());
            }
        });
    }

    /**
     * this runs only when the collector reclaims the view, so location and compass updates stay on
     * until then. Afterwards getLocations and setLocations throw NullPointerException because
     * pathoverlay is null.
     */
    @Override
    protected void finalize() throws Throwable {
        // shutdown all our startup routines
        mylocationoverlay.disableMyLocation();
        mylocationoverlay.disableCompass();
        getOverlays().remove(mylocationoverlay);
        getOverlays().remove(pathoverlay);
        mylocationoverlay = null;
        pathoverlay = null;
        setBuiltInZoomControls(false);

        super.finalize();
    }

    /**
     * get the locations drawn on the map
     */
    public ArrayList<Location> getLocations() {
        return pathoverlay.getLocations();
    }

    /**
     * draw a specific set of locations on the map
     */
    public void setLocations(ArrayList<Location> locations) {
        pathoverlay.setLocations(locations);
    }

    /**
     * give the caller direct access to the {@link MyLocationOverlay}
     */
    public MyLocationOverlay getMyLocationOverlay() {
        return mylocationoverlay;
    }
}
