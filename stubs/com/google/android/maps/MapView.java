/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves: a view
 * that draws its overlays, in order, over a plain background. No tiles, no network, no zoom
 * controls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    /** light enough for the dark overlay text of the main screen */
    public static final int BACKGROUND = Color.rgb(238, 232, 213);

    GeoPoint center = new GeoPoint(0, 0);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * apiKey is ignored here; Google's MapView needs a valid key to load tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    /**
     * Does nothing, unlike Google's MapView, which shows zoom controls when given true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : overlays) overlay.draw(canvas, this, false);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
