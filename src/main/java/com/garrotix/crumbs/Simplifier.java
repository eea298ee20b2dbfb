package com.garrotix.crumbs;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class Simplifier {
	
	/**
	 * Simplify a set of GPS waypoints using the Ramer-Douglas-Peucker algorithm
	 * @param locations A set of ordered waypoints
	 * @param epsilon The maximum distance that a point can be perpendicular to the line joining the endpoints to be simplified.
	 * @return The number of locations removed from the set
	 */
	public static final int simplify(ArrayList<Location> locations, double epsilon)
	{
		if (locations.size() < 3) return 0;
		
		Vector<Location[]>
			keep = new Vector<Location[]>(); keep.add(new Location[] { locations.get(0), locations.get(locations.size() - 1) });
		List<Location>
			sublocs;
		Location[]
			limit = null;
		double
			maxd = -1, dist;
		Location
			maxl = null;
		int
			deleted = 0;
		// keep grows during the loop, so each added pair is processed in a later pass.
		for (int i = 0; i < keep.size(); ++i)
		{
			limit = keep.get(i);
			// sublocs is a view, so clearing it removes those points from locations.
			sublocs = locations.subList(locations.indexOf(limit[0]) + 1, locations.indexOf(limit[1]));
			if (sublocs.isEmpty()) continue;
			
			/** find the most distant point from the baseline */
			maxl = null; maxd = -1;
			for (Location location : sublocs) {
				// Ties go to the later point, because equal distances also replace the maximum.
				if (!(maxd > (dist = distance(limit[0], location, limit[1])))) { maxd = dist; maxl = location; }
			}
			// epsilon is in meters, the unit of distanceTo.
			if (maxd < epsilon) {
				deleted += sublocs.size();
				sublocs.clear();
			}
			else {
				keep.add(new Location[] { limit[0], maxl } );
				keep.add(new Location[] { maxl, limit[1] } );
			}
		}
		
		return deleted;
	}
	
	/**
	 * Measure how far the point <code>b</code> lies from the line <code>a</code>-<code>c</code>
	 * @param a One endpoint of the line segment baseline.
	 * @param b The point to be tested.
	 * @param c Another endpoint of the line segment baseline.
	 * @return Twice the area of the triangle <code>a</code>-<code>b</code>-<code>c</code> (Heron's formula) divided by the length of <code>a</code>-<code>c</code>, the triangle's height over that base
	 */
	public static final double distance(final Location a, final Location b, final Location c) {
		float ab = a.distanceTo(b);
		float bc = b.distanceTo(c);
		float ca = c.distanceTo(a);
		float s = (ab + bc + ca) / 2;
		// For sides ab=3, bc=4, ca=5: s=6, area=6, and the result is 2*6/5=2.4. When a and c
		// coincide, ca is 0 and the division gives NaN or infinity.
		return 2 * Math.sqrt(s * (s - ab) * (s - bc) * (s - ca)) / ca;
	}
}
