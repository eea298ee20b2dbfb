/*
 * Runs a map screen that records location fixes into a trail, shows live position, satellite and
 * compass readings in two text overlays, and loads, saves, thins or clears trails through menu
 * dialogs. System callbacks for preferences, the orientation sensor, GNSS status and location are
 * each wrapped in a listener that only fires an event on the dispatcher, and the listeners
 * registered in onCreate do the work. Those listeners share the trail list taken from the map
 * view, the unit strings and the recording period fields. onCreate must build both overlays before
 * startLocation runs, since startLocation writes into the top-right overlay. Services, the storage
 * directory and the database are looked up lazily and cached in fields.
 */
package com.garrotix.crumbs;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that owns the trail, the sensor and location registrations, and the cached system
 * services; every stop method accepts being called when nothing is registered.
 */
public class Crumbs extends MapActivity {

	/**
	 * Menu ids are consecutive from Menu.FIRST; onOptionsItemSelected switches on the same
	 * constants.
	 */
	public static final int MENU_CHAINS = Menu.FIRST + 0;
	public static final int MENU_SAVE = Menu.FIRST + 1;
	public static final int MENU_PERIOD = Menu.FIRST + 2;
	public static final int MENU_SIMPLIFY = Menu.FIRST + 3;
	public static final int MENU_SETTINGS = Menu.FIRST + 4;
	public static final int MENU_HELP = Menu.FIRST + 5;

	/**
	 * Carries the location, GPS status, orientation and preference events named in Event.
	 */
	public Dispatcher dispatcher = new Dispatcher();
	/**
	 * Twelve-hour clock with an am/pm marker, used by the top-right overlay to print the time of
	 * the latest fix.
	 */
	public SimpleDateFormat dateformat = new SimpleDateFormat("hh:mm:ssaaa");
	/**
	 * Target units for the overlays, set by processPreferences and kept current by the
	 * PREFERENCE_CHANGE listener.
	 */
	protected String unit_distance = null;
	protected String unit_time = null;
	protected String unit_speed = null;

	/**
	 * Minimum milliseconds and metres between fixes; startLocation overwrites both, and the
	 * location listener also uses them to drop fixes.
	 */
	public long period_delay = 5000;
	public float period_distance = 10f;
	/**
	 * Taken from the map view in onCreate and changed only in place (add, clear, addAll), never
	 * replaced by another list.
	 */
	ArrayList<Location> locations = null;
	protected UI.OverlayTopLeft overlaytopleft = null;
	protected UI.OverlayTopRight overlaytopright = null;

	/**
	 * Each field holds the currently registered callback so its stop method can unregister it;
	 * null means none is registered.
	 */
	protected SharedPreferences.OnSharedPreferenceChangeListener updatePreference = null;
	protected SensorEventListener updateOrientation = null;
	protected GnssStatus.Callback updateGPSStatus = null;
	protected LocationListener updateLocation = null;

	@Override
	public void onCreate(Bundle b) {

		super.onCreate(b);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Configure map view
		final BreadMap mapview = findViewById(R.id.mapview);
		// The list is refilled in place rather than reassigned, so this class and the map view
		// keep working on one list.
		locations = mapview.getLocations();
		// A non-null bundle means the activity is being recreated, and the points stored by
		// onSaveInstanceState under "locations" replace the list contents.
		if (b != null) {
			locations.clear();
			locations.addAll(b.<Location> getParcelableArrayList("locations"));
		}
		// Units must be read before the overlays are first refreshed, because refresh passes them
		// to the unit conversions.
		processPreferences();

		// Configure UI overlays
		overlaytopleft = new UI.OverlayTopLeft(this, findViewById(R.id.overlay_topleft));
		// Both overlays must exist before startLocation at the end of onCreate, which sets the
		// period shown on the top-right overlay.
		overlaytopright = new UI.OverlayTopRight(this, findViewById(R.id.overlay_topright));

		// Configure and register listeners
		dispatcher.register(Event.PREFERENCE_CHANGE, new Dispatcher.Listener() {
			public void onEvent(Dispatcher source, int event, Object data) {
				// The data is the two-element array fired by startPreference: the preferences,
				// then the changed key.
				Object[] args = (Object[]) data;
				SharedPreferences preferences = (SharedPreferences) args[0];
				String key = (String) args[1];
				// Only the three unit keys are tracked; any other key is ignored, and the defaults
				// match processPreferences.
				if (key.equals("unit_distance")) unit_distance = preferences.getString("unit_distance", "m");
				else if (key.equals("unit_time")) unit_time = preferences.getString("unit_time", "s");
				else if (key.equals("unit_speed")) unit_speed = preferences.getString("unit_speed", "m/s");
			}
		});
		dispatcher.register(Event.ORIENTATION_CHANGE, new Dispatcher.Listener() {
			// Time of the last handled reading; it starts at 0, so the first reading is never
			// throttled.
			long lastupdt = 0;
			// A first reading at high accuracy does not vibrate.
			int lastaccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

			public void onEvent(Dispatcher source, int event, Object data) {
				long now = System.currentTimeMillis();
				// Readings closer than 500 ms to the last handled one are dropped, e.g. readings
				// at 0, 300 and 600 ms past a handled one: 300 is dropped and 600 passes.
				if (now - lastupdt < 500) return;
				lastupdt = now;
				Object[] args = (Object[]) data;
				// Accuracy as last reported to the sensor listener; the phone vibrates once for
				// each change of accuracy level between handled readings.
				int accuracy = (Integer) args[0];
				if (accuracy != lastaccuracy) getVibrator().vibrate(100);
				lastaccuracy = accuracy;
				String acc;
				// The accuracy level is reduced to one letter for the compass line; any unknown
				// value shows as "?".
				switch (accuracy) {
				case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
					acc = "H";
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
					acc = "M";
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					acc = "L";
					break;
				case SensorManager.SENSOR_STATUS_UNRELIABLE:
					acc = "U";
					break;
				default:
					acc = "?";
					break;
				}
				SensorEvent sensevent = (SensorEvent) args[1];
				// For the orientation sensor, values 0, 1 and 2 are azimuth, pitch and roll in
				// degrees.
				overlaytopleft.azimuth(sensevent.values[0]).pitch(sensevent.values[1]).roll(sensevent.values[2]).accuracy(acc).refresh();
			}
		});
		dispatcher.register(Event.LOCATION_CHANGE, new Dispatcher.Listener() {
			// The record toggle is looked up once, when this listener is built, and is then read
			// for each fix.
			protected ToggleButton toggle_record = findViewById(R.id.toggle_record);
			// Accuracy of the previous shown fix; it starts at 0, so the first fix with any
			// positive accuracy goes through the time and distance checks.
			protected float last_accuracy = 0f;
			protected long last_time = 0;
			protected Location last_location = null;

			public void onEvent(Dispatcher source, int event, Object data) {
				Location location = (Location) data;
				long time = location.getTime();
				float accuracy = location.getAccuracy();
				// A fix whose accuracy radius is no larger than the last one is always kept. A
				// worse one is kept only if both the period time and distance have passed.
				// Example: last radius 8 m, new 12 m, 3 s later with a 5000 ms period, so it is
				// dropped; a 6 m fix at the same moment is kept. If either check throws a
				// NullPointerException, the fix is kept rather than dropped.
				if (accuracy > last_accuracy) {
					try {
						if (time - last_time < period_delay) return;
						if (location.distanceTo(last_location) < period_distance) return;
					} catch (NullPointerException ex) {
					}
				}
				// Points are added to the trail only while the record toggle is on, before the count
				// is shown. last_accuracy is updated inside this chain.
				if (toggle_record.isChecked()) locations.add(location);
				overlaytopright
						.time(time).latitude(location.getLatitude()).longitude(location.getLongitude()).altitude(location.getAltitude()).uncertainty(last_accuracy = accuracy).speed(location.getSpeed())
						.length(locations.size()).refresh();
				// The reference time and position advance for every shown fix, whether recording
				// or not, so later fixes are filtered against the last one shown.
				last_time = time;
				last_location = location;
			}
		});
		dispatcher.register(Event.LOCATION_GPSSTATUS, new Dispatcher.Listener() {
			public void onEvent(Dispatcher source, int event, Object data) {
				// The first fix hands on its time to first fix; a satellite status, the satellites.
				if (data instanceof Integer) {
					// The time to first fix is passed in milliseconds and converted to the chosen
					// time unit when the overlay refreshes.
					overlaytopright.firstfix((Integer) data).refresh();
					return;
				}
				GnssStatus gnssstatus = (GnssStatus) data;
				// Counts the satellites flagged as used in the fix.
				int fixed = 0;
				for (int i = 0; i < gnssstatus.getSatelliteCount(); i++)
					if (gnssstatus.usedInFix(i)) fixed++;
				// Shows satellites used in the fix out of the satellites seen.
				overlaytopright.satellites(gnssstatus.getSatelliteCount()).fixed(fixed).refresh();
			}
		});

		findViewById(R.id.button_locate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BreadMap mapview = findViewById(R.id.mapview);
				try {
					// A NullPointerException anywhere in this chain, such as before any position
					// is known, is reported to the user instead of moving the map.
					mapview.getController().animateTo(mapview.getMyLocationOverlay().getMyLocation());
				} catch (NullPointerException ex) {
					Toast.makeText(Crumbs.this, "cannot determine location", Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showClear();
			}
		});

		// The database is opened last; if the storage directory cannot be listed, the activity is
		// finished from getDatabase.
		startNotification();
		startPreference();
		startOrientation(SensorManager.SENSOR_DELAY_NORMAL);
		startGPSStatus();
		// The first request uses the default period of 5000 ms and 10 m.
		startLocation(period_delay, period_distance);
		getDatabase();

	}

	/**
	 * The map never shows a route, so false is returned as MapActivity requires.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// All items are in group 0 with order 0, so they appear in the order they are added.
		menu.add(0, MENU_CHAINS, 0, "Chains");
		menu.add(0, MENU_SAVE, 0, "Save");
		menu.add(0, MENU_PERIOD, 0, "Period");
		menu.add(0, MENU_SIMPLIFY, 0, "Simplify");
		menu.add(0, MENU_SETTINGS, 0, "Settings");
		menu.add(0, MENU_HELP, 0, "Help");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_PERIOD:
			showPeriod();
			return true;
		case MENU_CHAINS:
			showChains();
			return true;
		case MENU_SAVE:
			showSave();
			return true;
		case MENU_SIMPLIFY:
			showSimplify();
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, CrumbsPreference.class));
			return true;
		case MENU_HELP:
			showHelp();
			return true;
		}
		// Ids not handled above go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	public void showPeriod() {

		new DialogPeriod(this, new DialogPeriod.OnSelectListener() {
			public void onSelect(long mintime, float mindist) {
				// A negative time or distance leaves the current location request as it is.
				if (mintime >= 0 && mindist >= 0) startLocation(mintime, mindist);
			}
		}, period_delay, period_distance).show();
	}

	public void showChains() {

		// Recording is switched off before any load, so later fixes are not mixed into the loaded
		// trail.
		final ToggleButton toggle_record = findViewById(R.id.toggle_record);
		(new DialogChains(this, new DialogChains.OnSelectListener() {

			public void onSelect(final DataManager.Chain chain) {
				// With no chain chosen, no cursor is opened and nothing changes.
				if (chain == null) return;
				// The cursor is closed right after the chosen read, or when the choice is cancelled.
				final Object cursor = chain.getCursor();
				Location l;
				// The count before loading lets prepend and append report only the new points,
				// e.g. 40 existing, 25 appended: 65 - 40 = 25 loaded.
				final int ocount = locations.size();
				final MapController controller = ((BreadMap) findViewById(R.id.mapview)).getController();
				// An empty trail is replaced directly without asking how to merge.
				if (ocount <= 0) {
					toggle_record.setChecked(false);
					l = chain.readReplace(cursor, locations);
					chain.closeCursor(cursor);
					// GeoPoint takes microdegrees, so 47.6205 becomes 47620500; the map moves to
					// the point returned by the read, if any.
					if (l != null) controller.animateTo(new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6)));
					Toast.makeText(Crumbs.this, String.format("loaded %d points", locations.size()), Toast.LENGTH_LONG).show();
				} else {
					// No item is preselected (-1); index 1 prepends, 2 appends, and anything else,
					// including 0, replaces.
					new AlertDialog.Builder(Crumbs.this).setTitle(String.format("%d Existing Points", ocount)).setSingleChoiceItems(new String[]{"replace", "prepend", "append"}, -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							Location l;
							switch (which) {
							case 1:
								toggle_record.setChecked(false);
								l = chain.readPrepend(cursor, locations);
								chain.closeCursor(cursor);
								if (l != null) controller.animateTo(new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6)));
								Toast.makeText(Crumbs.this, String.format("loaded %d points", locations.size() - ocount), Toast.LENGTH_LONG).show();
								dlg.dismiss();
								break;
							case 2:
								toggle_record.setChecked(false);
								l = chain.readAppend(cursor, locations);
								chain.closeCursor(cursor);
								if (l != null) controller.animateTo(new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6)));
								Toast.makeText(Crumbs.this, String.format("loaded %d points", locations.size() - ocount), Toast.LENGTH_LONG).show();
								dlg.dismiss();
								break;
							default:
								toggle_record.setChecked(false);
								l = chain.readReplace(cursor, locations);
								chain.closeCursor(cursor);
								if (l != null) controller.animateTo(new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6)));
								Toast.makeText(Crumbs.this, String.format("loaded %d points", locations.size()), Toast.LENGTH_LONG).show();
								dlg.dismiss();
								break;
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Cancelling without a choice still closes the cursor opened before the
						// dialog.
						public void onCancel(DialogInterface dlg) {
							chain.closeCursor(cursor);
						}
					}).show();
				}

			}

			// Deleting and renaming are left to the chain itself and do not touch the trail on
			// screen.
			public void onDelete(DataManager.Chain chain) {
				chain.delete();
			}

			public void onRename(DataManager.Chain chain, String name) {
				chain.rename(name);
			}

		})).show();
	}

	public void showSave() {

		// Recording is paused while the save dialog is open; it is restored only when no chain is
		// chosen, and stays off after a save.
		final ToggleButton toggle_record = findViewById(R.id.toggle_record);
		final boolean toggle_record_value = toggle_record.isChecked();
		toggle_record.setChecked(false);
		(new DialogSave(this, new DialogSave.OnSelectListener() {

			public void onSelect(DataManager.Chain chain) {
				if (chain == null) toggle_record.setChecked(toggle_record_value);
				else chain.write(locations);
			}

		})).show();
	}

	public void showSimplify() {

		(new DialogSimplify(this, new DialogSimplify.OnSelectListener() {

			public void onSelect(Double tolerance) {
				// A null tolerance leaves the trail unchanged.
				if (tolerance == null) return;
				final int total = locations.size();
				// The count before the call is taken first, so the message reads removed out of
				// original, e.g. 120/400.
				final int removed = Simplifier.simplify(locations, tolerance);
				Toast.makeText(Crumbs.this, String.format("%d/%d points removed during simplification", removed, total), Toast.LENGTH_LONG).show();
			}

		})).show();
	}

	/**
	 * Shows fixed help text; it reads no state.
	 */
	public void showHelp() {

		(new AlertDialog.Builder(this)).setTitle("Crumbs Help").setMessage("Welcome to Crumbs, a tool to help you keep track of" + " your travels by recording trails of digital breadcrumbs." + " Crumbs draws your trail on a map for convenient viewing. You" + " can save this trail for recall later, in which case Crumbs" + " offers a number of other features.\n\nTo get started, tap" + " [start recording] when you're ready to record your path."
		// Main UI
				+ " You can save this recording later using [Save] in the" + " options menu.\n\nThe main Crumbs interface resembles a" + " standard Google Maps view, with the exception of three buttons" + " on the top and some overlaid text.\n- [locate] shifts the map"
				+ " to your current location\n- [start recording] toggles the" + " recording\n- [clear] clears the recorded trail\n\nThe menu"
				// Menu
				+ " contains additional functions.\n- [Chains] lets you select or" + " manipulate existing trails\n- [Save] lets you save the recorded" + " trail\n- [Period] lets you change the minimum recording interval"
				+ "\n- [Simplify] reduces the complexity of the" + " recorded trail\n\nYou can send Crumbs to the background by" + " pressing [HOME], or exit it entirely by pressing [BACK]. The"
				// Termination Notice (background and exit)
				+ " notification area contains a handy shortcut to recall Crumbs" + " while it is running in the background.\n\nThe Chains option lets"
				// Chains info
				+ " you load, rename, and remove saved paths. When you load a" + " path over an existing recording, you could replace, prepend" + " to, or append to the recording.\n\nThe Save option lets you"
				// Save info
				+ " save a recording. Be sure to save your path when you're" + " done.\n\nThe Period option lets you configure how frequently"
				// Period info
				+ " Crumbs should record a point. Use this to manage path detail" + " and power consumption.\n\nThe Simplify option simplifies the"
				// Simplify info
				+ " recording to reduce noise and improve resource usage," + " sometimes by as much as 97% without degrading quality. Given" + " a path deviation tolerance, the simplification could be mild or"
				// Simplify info
				+ " aggressive.\n\nEnjoy!").show();
	}

	public void showClear() {

		(new AlertDialog.Builder(this)).setTitle("Clear Path").setPositiveButton("proceed", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				// Clearing the shared list empties the trail the map view was given too.
				locations.clear();
			}
		}).show();

	}

	/**
	 * Reads the starting units with the same defaults the PREFERENCE_CHANGE listener uses.
	 */
	protected void processPreferences() {

		final SharedPreferences preferences = getPreferences();
		unit_distance = preferences.getString("unit_distance", "m");
		unit_time = preferences.getString("unit_time", "s");
		unit_speed = preferences.getString("unit_speed", "m/s");
	}

	public void startNotification() {

		// Builds an ongoing notification whose tap relaunches this activity; it is posted under id
		// 0.
		final Notification notification = new Notification(R.drawable.icon32, "Crumbs", System.currentTimeMillis());
		notification.setLatestEventInfo(this, "Crumbs Location Tracker", "tap to recall, then press back to quit",
				PendingIntent.getActivity(this, 0, new Intent(this, Crumbs.class), 0));
		// The ongoing flag keeps the notification from being cleared by the user until
		// stopNotification cancels it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Cancelling id 0 first drops any notification left from an earlier start before the new
		// one is posted.
		stopNotification();
		getNotificationManager().notify(0, notification);
	}

	public void stopNotification() {

		getNotificationManager().cancel(0);
	}

	public void startPreference() {

		// Keeping the listener in a field also keeps a strong reference to it, which
		// SharedPreferences does not hold itself.
		getPreferences().registerOnSharedPreferenceChangeListener(updatePreference = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				dispatcher.fire(Event.PREFERENCE_CHANGE, new Object[]{sharedPreferences, key});
			}
		});
	}

	public void stopPreference() {

		if (updatePreference != null) getPreferences().unregisterOnSharedPreferenceChangeListener(updatePreference);
		updatePreference = null;
	}

	/**
	 * The delay is one of the SensorManager rate constants.
	 */
	public void startOrientation(final int delay) {

		// onCreate and onResume both start it, so any earlier listener is removed first.
		stopOrientation();
		final SensorManager mgr = getSensorManager();
		mgr.registerListener(updateOrientation = new SensorEventListener() {
			// Stays unreliable until the first onAccuracyChanged call.
			int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

			public void onAccuracyChanged(Sensor sensor, int newaccuracy) {
				accuracy = newaccuracy;
			}

			public void onSensorChanged(SensorEvent e) {
				// The array layout, accuracy then event, is what the ORIENTATION_CHANGE listener
				// in onCreate unpacks.
				dispatcher.fire(Event.ORIENTATION_CHANGE, new Object[]{accuracy, e});
			}
		}, mgr.getDefaultSensor(Sensor.TYPE_ORIENTATION), delay);
	}

	public void stopOrientation() {

		if (updateOrientation != null) getSensorManager().unregisterListener(updateOrientation);
		updateOrientation = null;
	}

	public void startGPSStatus() {

		// onCreate and onResume both start it, so any earlier callback is removed first.
		stopGPSStatus();
		getLocationManager().registerGnssStatusCallback(updateGPSStatus = new GnssStatus.Callback() {
			public void onSatelliteStatusChanged(GnssStatus status) {
				// Satellite updates and the first fix share one event; the listener tells them
				// apart by whether the data is an Integer.
				dispatcher.fire(Event.LOCATION_GPSSTATUS, status);
			}

			public void onFirstFix(int ttff) {
				dispatcher.fire(Event.LOCATION_GPSSTATUS, ttff);
			}
		});
	}

	public void stopGPSStatus() {

		if (updateGPSStatus != null) getLocationManager().unregisterGnssStatusCallback(updateGPSStatus);
		updateGPSStatus = null;
	}

	/**
	 * Chooses a location provider and registers for fixes at the given minimum time in ms and
	 * distance in metres, replacing any earlier request.
	 */
	public void startLocation(final long mintime, final float mindist) {

		final LocationManager mgr = getLocationManager();
		final Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); //Fine accuracy level
		criteria.setAltitudeRequired(true); //Altitude
		criteria.setBearingRequired(true); //Orientation
		criteria.setCostAllowed(false); //Zero cost
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT); //No power requirement
		criteria.setSpeedRequired(true); //Speed
		Log.d("Crumbs", "Getting provider...");
		// Enabled providers are tried first.
		String provider = mgr.getBestProvider(criteria, true);
		// With every provider off, the best one is asked anyway, so fixes come once it is on.
		if (provider == null) provider = mgr.getBestProvider(criteria, false);
		Log.d("Crumbs", "Provider: " + provider);
		// The old listener is removed only after the provider is chosen and just before the new
		// request, so at most one request is active.
		stopLocation();
		mgr.requestLocationUpdates(provider, mintime, mindist, updateLocation = new LocationListener() {

			public void onLocationChanged(Location location) {
				dispatcher.fire(Event.LOCATION_CHANGE, location);
			}

			public void onProviderDisabled(String provider) {
				dispatcher.fire(Event.LOCATION_DISABLE, null);
			}

			public void onProviderEnabled(String provider) {
				dispatcher.fire(Event.LOCATION_ENABLE, null);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				dispatcher.fire(Event.LOCATION_STATUS, new Object[]{status, extras});
			}

		});
		// The stored period feeds the location filter at once; the overlay shows it at its next
		// refresh.
		overlaytopright.mintime(period_delay = mintime).mindist(period_distance = mindist);
	}

	public void stopLocation() {

		if (updateLocation != null) getLocationManager().removeUpdates(updateLocation);
		updateLocation = null;
	}

	/**
	 * Releases every registration, the notification and the database; onDestroy calls it.
	 */
	protected void close() {

		stopLocation();
		stopGPSStatus();
		stopOrientation();
		stopPreference();
		stopNotification();
		closeDatabase();
	}

	/**
	 * Only the sensor and GNSS status are stopped; location updates go on, so recording continues
	 * while the activity is in the background.
	 */
	protected void onPause() {

		stopOrientation();
		stopGPSStatus();
		super.onPause();
	}

	/**
	 * Both start methods remove any earlier registration first, so resuming never registers twice.
	 */
	protected void onResume() {

		super.onResume();
		startGPSStatus();
		startOrientation(SensorManager.SENSOR_DELAY_NORMAL);
	}

	protected void onDestroy() {

		// Everything is released before the superclass is destroyed.
		close();
		finish();
		super.onDestroy();
	}

	/**
	 * Cached storage directory; it stays null after a failed access.
	 */
	protected File singleRootDirectory = null;

	public File getRootDirectory() {

		// Created on first use under external storage as "crumbs".
		if (singleRootDirectory == null) {
			singleRootDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/crumbs");
			if (!singleRootDirectory.exists()) singleRootDirectory.mkdir();
			else if (singleRootDirectory.list() == null) {
				Toast.makeText(this, "cannot access removable storage", Toast.LENGTH_LONG).show();
				singleRootDirectory = null;
				finish();
			}
		}
		return singleRootDirectory;
	}

	protected SQLiteDatabase singleDatabase = null;

	/**
	 * Opens the database once and caches it.
	 */
	public SQLiteDatabase getDatabase() {
		// Stays null when the root directory cannot be listed; the activity is finishing then.
		if (singleDatabase == null && getRootDirectory() != null) {
			// The database file is created if it does not yet exist.
			singleDatabase = SQLiteDatabase.openDatabase(getRootDirectory().getPath() + "/breadcrumbs.0.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
			if (singleDatabase == null) {
				Toast.makeText(this, "cannot access database", Toast.LENGTH_LONG).show();
				finish();
			} else {
				// IF NOT EXISTS keeps stored rows across openings; each row is one point tagged
				// with its chain name and time.
				singleDatabase.execSQL("CREATE TABLE IF NOT EXISTS locations "
				// Columns
						+ "(" + "latitude DOUBLE, " + "longitude DOUBLE, " + "altitude DOUBLE, " + "accuracy DOUBLE, " + "chain CHAR, " + "ctime LONG)");
			}
		}
		return singleDatabase;
	}

	/**
	 * Closing also clears the cache, so a later getDatabase call opens it again.
	 */
	public void closeDatabase() {
		if (singleDatabase != null) {
			singleDatabase.close();
			singleDatabase = null;
		}
	}

	protected NotificationManager singleNotificationManager = null;

	/**
	 * System services below are fetched once and kept in fields.
	 */
	public NotificationManager getNotificationManager() {
		if (singleNotificationManager == null) singleNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		return singleNotificationManager;
	}

	/**
	 * The default preferences are looked up on each call rather than cached.
	 */
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	protected SensorManager singleSensorManager = null;

	public SensorManager getSensorManager() {
		if (singleSensorManager == null) singleSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		return singleSensorManager;
	}

	protected LocationManager singleLocationManager = null;

	public LocationManager getLocationManager() {
		if (singleLocationManager == null) singleLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		return singleLocationManager;
	}

	protected Vibrator singleVibrator = null;

	public Vibrator getVibrator() {
		if (singleVibrator == null) singleVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		return singleVibrator;
	}

	/**
	 * Stores the trail so onCreate can restore it after recreation; Location is Parcelable, so the
	 * list fits in the bundle.
	 */
	protected void onSaveInstanceState(Bundle b) {
		b.putParcelableArrayList("locations", locations);
		super.onSaveInstanceState(b);
	}

	/**
	 * Base for the overlays; setters return the overlay so a chain of updates can end in refresh.
	 */
	public static class UI {

		public UI refresh() {
			return this;
		}

		/**
		 * Holds the latest value of each reading; a setter only stores it, and refresh draws all
		 * of them together, so readings not updated keep their previous value.
		 */
		public static class OverlayTopRight extends UI {

			protected Crumbs ctx = null;
			protected TextView view = null;
			protected long time = 0, mintime = 0;
			protected double latitude = 0.0, longitude = 0.0, altitude = 0.0, speed = 0.0;
			protected float uncertainty = 0.0f, mindist = 0.0f;
			protected int length = 0, satellites = 0, fixed = 0, firstfix = 0;

			public OverlayTopRight(Crumbs ctx, TextView view) {
				this.ctx = ctx;
				this.view = view;
			}

			public OverlayTopRight time(long time) {
				this.time = time;
				return this;
			}

			public OverlayTopRight latitude(double latitude) {
				this.latitude = latitude;
				return this;
			}

			public OverlayTopRight longitude(double longitude) {
				this.longitude = longitude;
				return this;
			}

			public OverlayTopRight altitude(double altitude) {
				this.altitude = altitude;
				return this;
			}

			public OverlayTopRight uncertainty(float uncertainty) {
				this.uncertainty = uncertainty;
				return this;
			}

			public OverlayTopRight speed(double speed) {
				this.speed = speed;
				return this;
			}

			public OverlayTopRight length(int length) {
				this.length = length;
				return this;
			}

			public OverlayTopRight satellites(int satellites) {
				this.satellites = satellites;
				return this;
			}

			public OverlayTopRight fixed(int fixed) {
				this.fixed = fixed;
				return this;
			}

			public OverlayTopRight firstfix(int firstfix) {
				this.firstfix = firstfix;
				return this;
			}

			public OverlayTopRight mintime(long mintime) {
				this.mintime = mintime;
				return this;
			}

			public OverlayTopRight mindist(float mindist) {
				this.mindist = mindist;
				return this;
			}

			public OverlayTopRight refresh() {
				// Metre values, speed and the millisecond times are converted to the user's units;
				// the fix line shows satellites used out of satellites seen, e.g. 7/11.
				view.setText(
						String.format("%d pts @ %s\n%.4f°N %.4f°E\nA%.0f%s σ%.0f%s %.2f%s\nNext: %.2f%s %.2f%s\nFix: %d/%d (%.2f%s)",
								length, ctx.dateformat.format(new Date(time)), latitude, longitude, Dimension.distance.convert(altitude, "m", ctx.unit_distance), ctx.unit_distance, // altitude
								Dimension.distance.convert(uncertainty, "m", ctx.unit_distance), ctx.unit_distance, // uncertainty
								Dimension.speed.convert(speed, "m/s", ctx.unit_speed), ctx.unit_speed, // speed
								Dimension.time.convert(mintime, "ms", ctx.unit_time), ctx.unit_time, // period
								Dimension.distance.convert(mindist, "m", ctx.unit_distance), ctx.unit_distance, // period
								fixed, satellites, Dimension.time.convert(firstfix, "ms", ctx.unit_time), ctx.unit_time // sensors
						));
				return this;
			}

		}

		/**
		 * Shows compass angles and a one-letter accuracy, updated by the ORIENTATION_CHANGE
		 * listener.
		 */
		public static class OverlayTopLeft extends UI {

			protected Crumbs ctx = null;
			protected TextView view = null;
			protected float azimuth = 0.0f, pitch = 0.0f, roll = 0.0f;
			/**
			 * Shows "U" until the first orientation reading is drawn.
			 */
			protected String accuracy = "U";

			public OverlayTopLeft(Crumbs ctx, TextView view) {
				this.ctx = ctx;
				this.view = view;
			}

			public OverlayTopLeft azimuth(float azimuth) {
				this.azimuth = azimuth;
				return this;
			}

			public OverlayTopLeft pitch(float pitch) {
				this.pitch = pitch;
				return this;
			}

			public OverlayTopLeft roll(float roll) {
				this.roll = roll;
				return this;
			}

			public OverlayTopLeft accuracy(String accuracy) {
				this.accuracy = accuracy;
				return this;
			}

			public OverlayTopLeft refresh() {
				// Angles are rounded to whole degrees.
				view.setText(String.format("ψ%.0f° θ%.0f° φ%.0f°\nCompass (%s)", azimuth, pitch, roll, accuracy));
				return this;
			}

		}
	}

}
