/*
 * Map overlay that draws the recorded locations as one red line. Each draw converts every location
 * to screen pixels through the map's current projection and rebuilds a single Path, so the line
 * follows panning and zooming. setLocations keeps the caller's list by reference, so later changes
 * to it appear on the next draw.
 */
package com.garrotix.crumbs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Iterator;

class PathOverlay extends Overlay
{
	protected ArrayList<Location>
		locations = new ArrayList<Location>();
	protected Iterator<Location>
		iter;
	protected Location
		l;
	protected Paint
		paint = new Paint();
	protected Projection
		projection;
	protected Path
		path = new Path();
	protected Point
		pt = new Point();
	
	public PathOverlay()
	{
		// Alpha 200 of 255 makes the line partly see-through.
		paint.setARGB(200, 255, 0, 0);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(2);
	    paint.setStrokeCap(Paint.Cap.ROUND);
	    paint.setStrokeJoin(Paint.Join.ROUND);
	    paint.setAntiAlias(true);
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// A line needs at least two points; with fewer, nothing is drawn.
		if (locations.size() < 2) return;
		projection = mapView.getProjection();
		
		/** first one */ iter = locations.iterator();
		l =iter.next();
		// GeoPoint takes microdegrees, so degrees are scaled by 1e6 and rounded: 51.5 becomes
		// 51500000. pt is passed back in as the output point, so no new one is needed per
		// location.
		pt = projection.toPixels(new GeoPoint((int)Math.round(l.getLatitude() * 1e6), (int)Math.round(l.getLongitude() * 1e6)), pt);
		path.reset(); path.moveTo(pt.x, pt.y);
		while (iter.hasNext())
		{
			l = iter.next();
			pt = projection.toPixels(new GeoPoint((int)Math.round(l.getLatitude() * 1e6), (int)Math.round(l.getLongitude() * 1e6)), pt);
			path.lineTo(pt.x, pt.y);
		}
		canvas.drawPath(path, paint);
	}
	
	/** accessors */
	public ArrayList<Location> getLocations() { return locations; }
	public void setLocations(ArrayList<Location> locations) { this.locations = locations; }
}
