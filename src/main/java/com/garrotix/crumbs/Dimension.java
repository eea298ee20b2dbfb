/*
 * Unit conversion tables for distance, time and speed. Each maps a unit name to its size in a base
 * unit of that dimension. Shared static instances serve both conversion and listing unit names.
 */
package com.garrotix.crumbs;

import java.util.HashMap;

public class Dimension
{
	/** data */
	public static Distance distance = new Distance();
	public static Time time = new Time();
	public static Speed speed = new Speed();
	
	/** member variables */
	protected HashMap<String, Double> _factor = new HashMap<String, Double>();
	
	/** accessors */
	public HashMap<String, Double> factor() { return _factor; }
	
	/** helper functions */
	public double convert(double value, String from, String to)
	{
		// Converts through the base unit: 2 mi to km is 2 × 1.609344 / 1.0 = 3.218688. Equal names
		// return the value without lookup. An unknown name yields a null factor, which throws on
		// unboxing.
		return from.equals(to) ? value: value * _factor.get(from) / _factor.get(to);
	}
	
	/** distance */
	static public class Distance extends Dimension
	{
		public Distance()
		{
			// Kilometres are the base unit.
			_factor.put("km", 1.0);
			_factor.put("m", 1.00000000e-3);
			_factor.put("mi", 1.609344e0);
			_factor.put("ft", 3.048000e-4);
		}
	}
	
	/** time */
	static public class Time extends Dimension
	{
		public Time()
		{
			// Milliseconds are the base unit, so one minute is 60000.
			_factor.put("ms", 1.00000000e0);
			_factor.put("s", 1.00000000e3);
			_factor.put("min", 6.00000000e4);
			_factor.put("hr", 3.60000000e6);
		}
	}
	
	/** speed */
	static public class Speed extends Dimension
	{
		public Speed()
		{
			// Metres per second are the base unit.
			_factor.put("m/s", 1.00000000000e0);
			_factor.put("mph", 4.47040000000e-1);
			_factor.put("kph", 2.77777778e-1);
		}
	}
}
