/*
 * List preference whose choices are the unit names of the dimension given by its XML "dimension"
 * attribute. Each entry's stored value equals its displayed name.
 */
package com.garrotix.crumbs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class UnitListPreference extends ListPreference
{
	public UnitListPreference(Context context)
	{
		// This constructor skips init, so no entries are set.
		super(context);
	}
	
	public UnitListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        init(attrs);
	}
	
	protected void init(AttributeSet attrs)
	{
		TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.UnitListPreference);
		String dimension = styled.getString(R.styleable.UnitListPreference_dimension);
		styled.recycle();
		
		// Entries follow HashMap key order, not the order units were added. An unmatched name sets
		// no entries, and a missing attribute leaves dimension null, so equals throws.
		if (dimension.equals("distance"))
			setEntries(Dimension.distance.factor().keySet().toArray(new String[Dimension.distance.factor().size()]));
		else if (dimension.equals("time"))
			setEntries(Dimension.time.factor().keySet().toArray(new String[Dimension.time.factor().size()]));
		else if (dimension.equals("speed"))
			setEntries(Dimension.speed.factor().keySet().toArray(new String[Dimension.speed.factor().size()]));
		
		setEntryValues(getEntries());
	}
}
