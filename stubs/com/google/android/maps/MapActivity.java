/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves: a plain
 * Activity that map screens extend.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
