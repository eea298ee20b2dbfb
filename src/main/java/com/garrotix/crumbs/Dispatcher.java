/*
 * Keeps an ordered set of listeners for each integer event code and calls them in registration
 * order when that event fires. A missing key is detected by catching the NullPointerException from
 * map.get. In that case register creates the set, while unregister and fire do nothing.
 */
package com.garrotix.crumbs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Dispatcher
{
	public interface Listener { public void onEvent(Dispatcher sender, int event, Object data); }
	
	protected Map<Integer, Set<Listener>> map = Collections.synchronizedMap(new HashMap<Integer, Set<Listener>>());
	
	public void register(int event, Listener listener)
	{
		// The first registration for an event lands in the catch and creates the set; a repeated
		// listener is ignored by the set.
		try { map.get(event).add(listener); }
		catch (NullPointerException npe)
		{
			map.put(event, new LinkedHashSet<Listener>());
			map.get(event).add(listener);
		}
	}
	public void unregister(Listener listener)
	{
		// Keys are copied first, because each unregister may remove map entries.
		for (Iterator<Integer> iterator = new Vector<Integer>(map.keySet()).iterator(); iterator.hasNext();)
		unregister(iterator.next(), listener);
	}
	public void unregister(int event, Listener listener)
	{
		try {
			map.get(event).remove(listener);
			// Empty sets are dropped, so the map holds only events that have listeners.
			if (map.get(event).isEmpty()) map.remove(event);
		}
		catch (NullPointerException npe) {}
	}
	protected void clear() { map.clear(); }
	protected void clear(int event) { map.remove(event); }
	protected void fire(Object data)
	{
		for (int event : map.keySet()) fire(event, data);
	}
	public void fire(int event, Object data)
	{
		try {
			// Any listener exception is wrapped in RuntimeException. It therefore escapes the
			// outer catch and skips the remaining listeners.
			for (Listener listener : map.get(event))
			try { listener.onEvent(this, event, data); }
			catch (Exception ex) { throw new RuntimeException(ex); }
		}
		catch (NullPointerException npe) {}
	}
}
