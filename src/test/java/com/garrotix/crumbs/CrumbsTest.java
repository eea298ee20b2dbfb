package com.garrotix.crumbs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CrumbsTest {
    ActivityController<Crumbs> controller;
    Crumbs crumbs;
    LocationManager locationManager;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        controller = Robolectric.buildActivity(Crumbs.class).setup();
        crumbs = controller.get();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) crumbs.findViewById(id)).getText().toString();
    }

    /** a GPS fix six seconds after the last, past the default period of 5 s */
    Location fix(double latitude, double longitude, float accuracy) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(l);
        idle();
        return l;
    }

    void record(boolean on) {
        ((ToggleButton) crumbs.findViewById(R.id.toggle_record)).setChecked(on);
    }

    BreadMap map() {
        return (BreadMap) crumbs.findViewById(R.id.mapview);
    }

    boolean centredOn(Location l) {
        android.graphics.Point p = map().getProjection().toPixels(new GeoPoint((int) Math.round(l.getLatitude() * 1e6), (int) Math.round(l.getLongitude() * 1e6)), null);
        return p.x == map().getWidth() / 2 && p.y == map().getHeight() / 2;
    }

    @Test
    public void start() {
        assertEquals("locate", text(R.id.button_locate));
        assertEquals("start recording", text(R.id.toggle_record));
        assertEquals("clear", text(R.id.button_clear));
        Notification n = shadowOf((NotificationManager) crumbs.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Crumbs Location Tracker", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Crumbs.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        File db = new File(Environment.getExternalStorageDirectory(), "crumbs/breadcrumbs.0.db");
        assertTrue(db.exists());
        Cursor c = crumbs.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name='locations'", null);
        assertEquals(1, c.getCount());
        c.close();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(crumbs.updateLocation));
        assertTrue(shadowOf(crumbs.getSensorManager()).hasListener(crumbs.updateOrientation));
        System.out.println("Crumbs started: " + text(R.id.toggle_record) + ", notification \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\", database " + db);
    }

    @Test
    public void recordsFixesOnlyWhileRecording() {
        record(true);
        for (int i = 0; i < 5; i++) fix(45 + i * 0.001, 7, 5);
        assertEquals(5, crumbs.locations.size());
        assertTrue(text(R.id.overlay_topright), text(R.id.overlay_topright).startsWith("5 pts @"));
        record(false);
        fix(45.01, 7.002, 5);
        assertEquals(5, crumbs.locations.size());
        assertTrue(text(R.id.overlay_topright).contains("45.0100°N 7.0020°E"));
    }

    @Test
    public void showsGnssStatus() {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 1; i <= 3; i++) b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 10, 20, true, true, i < 3, false, 0, false, 0);
        shadowOf(locationManager).simulateGnssStatus(b.build());
        shadowOf(locationManager).simulateGnssStatusFirstFix(1500);
        idle();
        assertTrue(text(R.id.overlay_topright), text(R.id.overlay_topright).endsWith("Fix: 2/3 (1.50s)"));
    }

    @Test
    public void locateCentresOnTheLatestFix() {
        crumbs.findViewById(R.id.button_locate).performClick();
        assertEquals("cannot determine location", ShadowToast.getTextOfLatestToast());
        Location first = fix(45, 7, 5);
        assertTrue(centredOn(first));
        Location second = fix(45.01, 7.01, 5);
        assertFalse(centredOn(second));
        crumbs.findViewById(R.id.button_locate).performClick();
        assertTrue(centredOn(second));
    }
}
