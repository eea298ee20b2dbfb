/*
 * Builds the settings screen from the preferences XML resource once the base activity has been
 * created.
 */
package com.garrotix.crumbs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * the Settings screen: units of distance, time and speed, which Crumbs hears of through its
 * preference listener
 */
public class CrumbsPreference extends PreferenceActivity {
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		addPreferencesFromResource(R.xml.preferences);
	}
}
