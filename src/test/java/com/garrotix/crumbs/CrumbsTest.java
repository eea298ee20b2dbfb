/*
 * Drives the Crumbs activity under Robolectric, and every test starts from a fresh activity that
 * launch builds. The helpers simulate GPS fixes, GNSS status, menu clicks, dialog choices and list
 * presses. Most of them idle the main looper afterwards, so work posted by listeners and dialogs
 * has run before the next assertion. Simulated fixes share the lastTime counter and each moves the
 * shadow clock six seconds, so successive calls form a trail in time order. Results are read
 * through crumbs.locations, the overlay text views, the latest toast or dialog, and row counts in
 * the locations table of the activity's database.
 */
package com.garrotix.crumbs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CrumbsTest {
    ActivityController<Crumbs> controller;
    Crumbs crumbs;
    LocationManager locationManager;
    /**
     * Location time in ms of the latest simulated fix. Each fix adds its own gap to it, so with
     * the default gap the first fix is stamped 1006000 and the second 1012000.
     */
    long lastTime = 1000000;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The orientation sensor is registered before setup so the activity can find one when it
        // starts; the start test checks that updateOrientation is then listening.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // setup() takes the activity through create, start and resume, so its listeners are
        // registered before any test body runs.
        controller = Robolectric.buildActivity(Crumbs.class).setup();
        crumbs = controller.get();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    void idle() {
        // Runs every task already queued on the main looper; without it, handlers posted by the
        // activity would not have run when the assertions read the trail or the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        // ToggleButton is a TextView, so this also reads the record toggle's current label.
        return ((TextView) crumbs.findViewById(id)).getText().toString();
    }

    /** a GPS fix six seconds after the last, past the default period of 5 s */
    Location fix(double latitude, double longitude, float accuracy) {
        return fix(latitude, longitude, accuracy, 6000);
    }

    /** a GPS fix six seconds after the last; its own time is given ms after the last one's */
    Location fix(double latitude, double longitude, float accuracy, long time) {
        // The clock always moves six seconds whatever the time argument, so only the Location time
        // can bring a fix within the period; filtersFixesByAccuracyAndPeriod relies on that by
        // passing gaps of 1000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(accuracy);
        // Both stamps this fix and moves the shared counter on, so a gap of 1000 after a fix
        // stamped 1006000 gives 1007000.
        l.setTime(lastTime += time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners registered for the GPS provider; the idle that follows
        // lets any posted handling finish.
        shadowOf(locationManager).simulateLocation(l);
        idle();
        return l;
    }

    /**
     * setChecked notifies the toggle's change listener only when the state actually changes, so
     * record(true) while already recording does nothing.
     */
    void record(boolean on) {
        ((ToggleButton) crumbs.findViewById(R.id.toggle_record)).setChecked(on);
    }

    void menu(int item) {
        // Passes the item id to the activity's menu handling as if the user had picked it.
        shadowOf(crumbs).clickMenuItem(item);
        idle();
    }

    void enter(View view, String text) {
        ((TextView) view).setText(text);
        // Only a key-down is sent, with no key-up; the dialogs these tests drive act on that
        // single ENTER.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    void choose(int item) {
        // Clicks the row at that index in the list of the most recently shown AlertDialog, so it
        // must come right after the step that opens that dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    void proceed() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    ListView chainsList() {
        menu(Crumbs.MENU_CHAINS);
        // Opens a new chains dialog on every call, so a list taken earlier belongs to an older
        // dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.chains_chooser);
    }

    void tap(ListView list, int position) {
        // No row view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
        idle();
    }

    /** a finger held on the row past the long-press timeout, then lifted */
    void longPress(ListView list, int position) {
        // Lets queued work, such as showing the dialog, finish first; getChildAt counts visible
        // rows, which match positions only while the list is scrolled to its top.
        idle();
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moving the looper clock one second past the down event lets the list's pending
        // long-press check fire while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    long rows(String chain) {
        // Counts rows of the locations table whose chain column equals the name, giving 0 for a
        // chain that was never written.
        return DatabaseUtils.queryNumEntries(crumbs.getDatabase(), "locations", "chain=?", new String[] { chain });
    }

    /** a chain of two points, at times start + 1000 and start + 2000, written to the database */
    void saveChain(String name, long start) {
        // Both points lie on longitude 8, 0.001 degrees (about 111 m) apart in latitude.
        ArrayList<Location> points = points(46.001, 8, 46.002, 8);
        // With start 0 the times are 1000 and 2000; with start 10000 they are 11000 and 12000.
        for (int i = 0; i < 2; i++) points.get(i).setTime(start + (i + 1) * 1000);
        // Written straight to the database through DataManager.ChainDB, without the save dialog.
        new DataManager.ChainDB(crumbs.getDatabase(), name, 0, 0).write(points);
    }

    BreadMap map() {
        return crumbs.findViewById(R.id.mapview);
    }

    boolean centredOn(Location l) {
        // Rounds to microdegrees the same way MyLocationOverlay does, so a fix and the centre set
        // from it compare equal.
        Point p = map().getProjection().toPixels(new GeoPoint((int) Math.round(l.getLatitude() * 1e6), (int) Math.round(l.getLongitude() * 1e6)), null);
        // Exact pixel equality: with the stub Projection, 45.01 against a centre of 45 is 10000
        // microdegrees, or 1000 px, off the middle.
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
        // The activity is expected to have created its database under a crumbs folder on external
        // storage.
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
    public void startsWithLocationOffAndFinishesOnUnreadableStorage() throws IOException {
        // The launched activity is torn down first so its database and listeners are released
        // before the second instance is built.
        controller.pause().stop().destroy();
        // Every provider is off while the activity is built and GPS comes on only afterwards, so
        // the following assertion checks that a start with location off still hears fixes once GPS
        // is enabled.
        for (String p : locationManager.getAllProviders()) shadowOf(locationManager).setProviderEnabled(p, false);
        crumbs = Robolectric.buildActivity(Crumbs.class).setup().get();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        record(true);
        fix(45, 7, 5);
        assertEquals("fixes come once GPS is on", 1, crumbs.locations.size());
        crumbs.finish();
        // The database is closed so its file can be deleted with the rest of the folder.
        crumbs.closeDatabase();
        File root = crumbs.getRootDirectory();
        for (File f : root.listFiles()) f.delete();
        root.delete();
        // An empty plain file now takes the root folder's path, so the next activity cannot use it
        // as a directory and must finish with a toast.
        new FileWriter(root).close();
        Crumbs unreadable = Robolectric.buildActivity(Crumbs.class).setup().get();
        assertTrue(unreadable.isFinishing());
        assertEquals("cannot access removable storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsFixesOnlyWhileRecording() {
        record(true);
        // Five fixes in a line running north, 0.001 degrees (about 111 m) apart.
        for (int i = 0; i < 5; i++) fix(45 + i * 0.001, 7, 5);
        assertEquals(5, crumbs.locations.size());
        assertTrue(text(R.id.overlay_topright), text(R.id.overlay_topright).startsWith("5 pts @"));
        record(false);
        // Recording is off, so this fix is not stored, yet the overlay still shows its position to
        // four decimal places.
        fix(45.01, 7.002, 5);
        assertEquals(5, crumbs.locations.size());
        assertTrue(text(R.id.overlay_topright).contains("45.0100°N 7.0020°E"));
    }

    @Test
    public void showsGnssStatus() {
        GnssStatus.Builder b = new GnssStatus.Builder();
        // Three GPS satellites whose usedInFix argument is i < 3, so satellites 1 and 2 count as
        // used and the overlay should read 2/3.
        for (int i = 1; i <= 3; i++) b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 10, 20, true, true, i < 3, false, 0, false, 0);
        shadowOf(locationManager).simulateGnssStatus(b.build());
        // A first fix after 1500 ms is shown as 1.50s.
        shadowOf(locationManager).simulateGnssStatusFirstFix(1500);
        idle();
        assertTrue(text(R.id.overlay_topright), text(R.id.overlay_topright).endsWith("Fix: 2/3 (1.50s)"));
    }

    @Test
    public void locateCentresOnTheLatestFix() {
        crumbs.findViewById(R.id.button_locate).performClick();
        // Before any fix there is nothing to centre on, so the button only shows a toast.
        assertEquals("cannot determine location", ShadowToast.getTextOfLatestToast());
        Location first = fix(45, 7, 5);
        // The first fix centres the map without a press on locate.
        assertTrue(centredOn(first));
        Location second = fix(45.01, 7.01, 5);
        // A later fix does not move the map: 45.01 against 45 is 1000 px off the middle at the
        // stub scale.
        assertFalse(centredOn(second));
        crumbs.findViewById(R.id.button_locate).performClick();
        assertTrue(centredOn(second));
    }

    @Test
    public void filtersFixesByAccuracyAndPeriod() {
        record(true);
        fix(45, 7, 10);
        fix(45.001, 7, 20, 1000);
        assertEquals("a less accurate fix within the period is dropped", 1, crumbs.locations.size());
        fix(45.002, 7, 20, 6000);
        assertEquals("a less accurate fix past the period is taken", 2, crumbs.locations.size());
        fix(45.003, 7, 20, 1000);
        assertEquals("a fix no less accurate is always taken", 3, crumbs.locations.size());
    }

    @Test
    public void drawsTheTrailAsARedLine() {
        record(true);
        Location a = fix(45, 7, 5);
        Location b = fix(45.001, 7.002, 5);
        final ArrayList<Path> paths = new ArrayList<Path>();
        final ArrayList<Integer> colours = new ArrayList<Integer>();
        // The Canvas subclass records every drawPath call with its paint colour, instead of
        // drawing.
        map().draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                paths.add(path);
                colours.add(paint.getColor());
            }
        });
        // Exactly one path is expected, in red with alpha 200.
        assertEquals(Arrays.asList(Color.argb(200, 255, 0, 0)), colours);
        Point pa = map().getProjection().toPixels(new GeoPoint(45000000, 7000000), null);
        Point pb = map().getProjection().toPixels(new GeoPoint(45001000, 7002000), null);
        RectF bounds = new RectF();
        paths.get(0).computeBounds(bounds, true);
        // At the stub scale b lies 2000 microdegrees east (200 px right) and 1000 north (100 px
        // up) of a; screen y grows downwards, so pb.y is the top and pa.y the bottom.
        assertEquals(new RectF(pa.x, pb.y, pb.x, pa.y), bounds);
    }

    @Test
    public void compassShowsOrientationAndBuzzesOnAccuracyChange() throws InterruptedException {
        SensorManager sensors = crumbs.getSensorManager();
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // The values are azimuth 90, pitch 10 and roll -5, expected as ψ, θ and φ in the top-left
        // overlay.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1).setValues(new float[] { 90, 10, -5 }).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        assertEquals("ψ90° θ10° φ-5°\nCompass (U)", text(R.id.overlay_topleft));
        assertTrue(shadowOf(crumbs.getVibrator()).isVibrating());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Moving the shadow clock one second on and idling lets the buzz from the first reading
        // end before the second reading.
        idle();
        // readings are taken at most every 500 ms of wall-clock time
        Thread.sleep(600);
        shadowOf(sensors).sendSensorEventToListeners(event);
        assertFalse(shadowOf(crumbs.getVibrator()).isVibrating());
        // An accuracy change is handed straight to every registered listener, so the next reading
        // should show H and buzz again.
        for (SensorEventListener l : shadowOf(sensors).getListeners()) l.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        Thread.sleep(600);
        shadowOf(sensors).sendSensorEventToListeners(event);
        assertEquals("ψ90° θ10° φ-5°\nCompass (H)", text(R.id.overlay_topleft));
        assertTrue(shadowOf(crumbs.getVibrator()).isVibrating());
    }

    @Test
    public void clearEmptiesTheTrailOnlyOnProceed() {
        record(true);
        fix(45, 7, 5);
        fix(45.001, 7, 5);
        crumbs.findViewById(R.id.button_clear).performClick();
        // Dismissing the confirmation without its positive button must leave both points in place.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertEquals(2, crumbs.locations.size());
        crumbs.findViewById(R.id.button_clear).performClick();
        proceed();
        assertEquals(0, crumbs.locations.size());
    }

    @Test
    public void saveWritesAChainAndAsksBeforeReplacingOne() throws InterruptedException {
        ToggleButton recording = crumbs.findViewById(R.id.toggle_record);
        record(true);
        fix(45, 7, 5);
        fix(45.001, 7, 5);
        // Saving should switch recording off, as the next assertion checks.
        menu(Crumbs.MENU_SAVE);
        assertFalse(recording.isChecked());
        enter(ShadowDialog.getLatestDialog().findViewById(R.id.save_chooser), "walk");
        assertEquals(2, rows("walk"));
        // The trail was not cleared by the save, so one more fix makes three points for the next
        // save.
        record(true);
        fix(45.002, 7, 5);
        menu(Crumbs.MENU_SAVE);
        enter(ShadowDialog.getLatestDialog().findViewById(R.id.save_chooser), "walk");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith("Exists"));
        // On the Exists question, choice 1 keeps the stored two rows and turns recording back on;
        // choice 0 below replaces them with the three trail points.
        choose(1);
        assertEquals(2, rows("walk"));
        assertTrue("recording comes back when the save is cancelled", recording.isChecked());
        menu(Crumbs.MENU_SAVE);
        enter(ShadowDialog.getLatestDialog().findViewById(R.id.save_chooser), "walk");
        choose(0);
        assertEquals(3, rows("walk"));
        // A second chain, run, with two rows, so that only one saved name starts with r.
        saveChain("run", 0);
        menu(Crumbs.MENU_SAVE);
        AutoCompleteTextView chooser = ShadowDialog.getLatestDialog().findViewById(R.id.save_chooser);
        chooser.setText("r");
        // the drop-down list is filtered on a background thread
        for (int i = 0; i < 100 && chooser.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        chooser.showDropDown();
        idle();
        // Picking the suggestion leads to the same Exists question as entering the name; choice 0
        // then writes the three trail points as run.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        choose(0);
        assertEquals(3, rows("run"));
        assertEquals(3, rows("walk"));
    }

    @Test
    public void chainsLoadIntoTheTrail() {
        saveChain("a", 0);
        ListView list = chainsList();
        // A database chain is listed as its name, a line break, then its point count before the @.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("a\n2 @"));
        // The trail is empty, so the tap loads the chain with no question, giving times 1000 and
        // 2000, centred on the last point.
        tap(list, 0);
        assertEquals(2, crumbs.locations.size());
        assertEquals("loaded 2 points", ShadowToast.getTextOfLatestToast());
        assertTrue(centredOn(crumbs.locations.get(1)));
        tap(chainsList(), 0);
        // Choice 1 puts the chain ahead of the trail: its times 1000 and 2000 come back as -1000
        // and 0, before the trail's 1000 and 2000.
        choose(1);
        assertEquals(Arrays.asList(-1000L, 0L, 1000L, 2000L), times());
        assertEquals("loaded 2 points", ShadowToast.getTextOfLatestToast());
        tap(chainsList(), 0);
        // Choice 2 appends the chain after the trail, its times shifted to 3000 and 4000 so they
        // follow the last point at 2000.
        choose(2);
        assertEquals(Arrays.asList(-1000L, 0L, 1000L, 2000L, 3000L, 4000L), times());
        tap(chainsList(), 0);
        // Choice 0 replaces the trail with the chain's own times.
        choose(0);
        assertEquals(Arrays.asList(1000L, 2000L), times());
    }

    ArrayList<Long> times() {
        ArrayList<Long> times = new ArrayList<Long>();
        for (Location l : crumbs.locations) times.add(l.getTime());
        return times;
    }

    @Test
    public void chainsRenameAndDelete() {
        saveChain("a", 0);
        saveChain("b", 10000);
        // Row 0 is chain b, whose points are the later ones, as the row counts after the rename
        // show.
        longPress(chainsList(), 0);
        assertEquals("a long press loads no chain", 0, crumbs.locations.size());
        choose(0);
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename dialog's content holds the name field as its first child.
        EditText name = (EditText) ((ViewGroup) rename.findViewById(android.R.id.content)).getChildAt(0);
        // A name already in use is refused with a toast and the dialog stays open, so the same
        // field is used again below.
        enter(name, "a");
        assertEquals("a chain exists with this name", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows("b"));
        enter(name, "c");
        assertEquals(0, rows("b"));
        assertEquals(2, rows("c"));
        longPress(chainsList(), 0);
        // Choice 1 only asks for confirmation; the rows go only after proceed.
        choose(1);
        assertEquals(2, rows("c"));
        proceed();
        assertEquals(0, rows("c"));
        assertEquals(2, rows("a"));
    }

    @Test
    public void kmlChainsAreListedReadRenamedAndDeleted() throws IOException {
        File root = crumbs.getRootDirectory();
        try (FileWriter w = new FileWriter(new File(root, "hike.kml"))) {
            // KML coordinates are longitude, latitude and altitude, so the last point reads back
            // as latitude 45.002, longitude 7.002 and altitude 120.
            w.write("<kml>\n <Placemark>\n  <MultiGeometry>\n   <LineString>\n    <coordinates>7.0,45.0,100 7.001,45.001,110 7.002,45.002,120</coordinates>\n   </LineString>\n  </MultiGeometry>\n </Placemark>\n</kml>\n");
        }
        ListView list = chainsList();
        // A KML chain is listed under its file name without the .kml ending, with no point count
        // before the @.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("hike\n@"));
        tap(list, 0);
        assertEquals(3, crumbs.locations.size());
        Location last = crumbs.locations.get(2);
        assertEquals(45.002, last.getLatitude(), 1e-9);
        assertEquals(7.002, last.getLongitude(), 1e-9);
        assertEquals(120, last.getAltitude(), 1e-9);
        longPress(chainsList(), 0);
        choose(0);
        // Renaming a KML chain renames its file.
        enter(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0), "trek");
        assertTrue(new File(root, "trek.kml").exists());
        assertFalse(new File(root, "hike.kml").exists());
        longPress(chainsList(), 0);
        choose(1);
        proceed();
        assertFalse(new File(root, "trek.kml").exists());
    }

    @Test
    public void periodRestartsLocationUpdates() {
        menu(Crumbs.MENU_PERIOD);
        Dialog period = ShadowDialog.getLatestDialog();
        EditText delay = period.findViewById(R.id.period_delay_text);
        EditText distance = period.findViewById(R.id.period_distance_text);
        SliderView delaySlider = period.findViewById(R.id.period_delay_slider);
        SliderView distanceSlider = period.findViewById(R.id.period_distance_slider);
        // The delay field starts at the default period of 5000 ms.
        assertEquals("5000", delay.getText().toString());
        delay.requestFocus();
        delay.setText("60000");
        // Moving focus out of the delay field is what should carry the typed value to its slider.
        distance.requestFocus();
        // The slider is read against a top of one hour (3600000 ms), allowing 10 % around 60000.
        assertEquals(60000, delaySlider.getLogValue(60 * 60 * 1000), 6000);
        // The middle of the slider track, 2 px in from each end of the view.
        float middle = 2 + (distanceSlider.getWidth() - 4) / 2f;
        distanceSlider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 0, 0));
        assertEquals("316.228", distance.getText().toString());
        LocationListener old = crumbs.updateLocation;
        delay.requestFocus();
        delay.setText("");
        distance.requestFocus();
        period.findViewById(R.id.period_apply).performClick();
        // An empty delay is refused, so the dialog stays open.
        assertTrue("an empty delay is not applied", period.isShowing());
        delay.setText("20000");
        distance.setText("50");
        period.findViewById(R.id.period_apply).performClick();
        idle();
        // Applying replaces the listener object itself: the old one is removed and a new one
        // registered.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(old));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(crumbs.updateLocation));
        boolean requested = false;
        // Requests on the GPS provider must include one with the new 20000 ms interval and 50 m
        // distance.
        for (LocationRequest r : shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER))
            requested |= r.getIntervalMillis() == 20000 && r.getMinUpdateDistanceMeters() == 50;
        assertTrue(requested);
        fix(45, 7, 5);
        assertTrue(text(R.id.overlay_topright).contains("Next: 20.00s 50.00m"));
        Locale locale = Locale.getDefault();
        // German number formatting writes the decimal point as a comma, and applying the values
        // shown must still succeed.
        Locale.setDefault(Locale.GERMANY);
        try {
            menu(Crumbs.MENU_PERIOD);
            old = crumbs.updateLocation;
            ShadowDialog.getLatestDialog().findViewById(R.id.period_apply).performClick();
            assertNotSame("applied with a comma for the decimal point", old, crumbs.updateLocation);
        } finally {
            // The default locale is process-wide, so it is restored even if the assertion fails,
            // to keep it from leaking into other tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void simplifyRemovesPointsWithinTheTolerance() {
        record(true);
        for (int i = 0; i < 5; i++) fix(45 + i * 0.001, 7, 5);
        menu(Crumbs.MENU_SIMPLIFY);
        Dialog simplify = ShadowDialog.getLatestDialog();
        // An empty tolerance is refused and the dialog stays open.
        enter(simplify.findViewById(R.id.simplify_tolerance), "");
        assertTrue("no tolerance, no simplify", simplify.isShowing());
        enter(simplify.findViewById(R.id.simplify_tolerance), "5");
        // The five points lie on a straight line, so at 5 m the three inner ones go and the two
        // ends stay.
        assertEquals("3/5 points removed during simplification", ShadowToast.getTextOfLatestToast());
        assertEquals(2, crumbs.locations.size());
    }

    ArrayList<Location> points(double... latlon) {
        ArrayList<Location> points = new ArrayList<Location>();
        // Values are taken as latitude, longitude pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at latlon[i + 1].
        for (int i = 0; i < latlon.length; i += 2) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(latlon[i]);
            l.setLongitude(latlon[i + 1]);
            points.add(l);
        }
        return points;
    }

    @Test
    public void simplifierRule() {
        // Two points leave nothing to remove, so the count removed is 0.
        assertEquals(0, Simplifier.simplify(points(45, 7, 45.001, 7), 5));
        assertEquals("the first point is a baseline end", 1, Simplifier.simplify(points(45, 7, 45.001, 7, 45.002, 7), 5));
        // 0.0001 degrees of longitude at 45 degrees north is about 7.9 m
        ArrayList<Location> bent = points(45, 7, 45.001, 7.0001, 45.002, 7);
        assertEquals("a point 7.9 m off stays at 5 m", 0, Simplifier.simplify(bent, 5));
        assertEquals("and goes at 10 m", 1, Simplifier.simplify(bent, 10));
        // The point at 45.002, 7.002 lies farthest from the first-to-last baseline and is kept;
        // the point between it and the start lies on that part's baseline and goes.
        ArrayList<Location> peak = points(45, 7, 45.001, 7.001, 45.002, 7.002, 45.004, 7);
        assertEquals("the parts on each side of a kept point are simplified in turn", 1, Simplifier.simplify(peak, 5));
        // simplify removes points from the list itself, so index 1 now holds the kept point.
        assertEquals(45.002, peak.get(1).getLatitude(), 0);
    }

    @Test
    public void settingsChangeTheUnitsShown() {
        menu(Crumbs.MENU_SETTINGS);
        Intent intent = shadowOf(crumbs).getNextStartedActivity();
        // The settings screen is built from the intent the menu started.
        CrumbsPreference settings = Robolectric.buildActivity(CrumbsPreference.class, intent).setup().get();
        UnitListPreference distance = (UnitListPreference) settings.findPreference("unit_distance");
        assertTrue(Arrays.asList(distance.getEntryValues()).contains("km"));
        // The new value should reach Crumbs through its preference listener, so the next fix shows
        // distances in km.
        distance.setValue("km");
        idle();
        fix(45, 7, 5);
        assertTrue(text(R.id.overlay_topright), text(R.id.overlay_topright).contains("Next: 5.00s 0.01km"));
    }

    @Test
    public void helpShowsItsDialog() {
        menu(Crumbs.MENU_HELP);
        assertEquals("Crumbs Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void trailSurvivesRecreation() {
        record(true);
        fix(45, 7, 5);
        fix(45.001, 7, 5);
        // recreate destroys this instance and builds a new one, which must bring back the trail.
        crumbs = controller.recreate().get();
        assertEquals(2, crumbs.locations.size());
        assertEquals(45.001, crumbs.locations.get(1).getLatitude(), 0);
    }

    @Test
    public void quitStopsEverything() {
        LocationListener location = crumbs.updateLocation;
        SQLiteDatabase db = crumbs.getDatabase();
        NotificationManager notifications = crumbs.getNotificationManager();
        controller.pause().stop().destroy();
        // Quitting removes the notification, unregisters the location and sensor listeners and
        // closes the database.
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(location));
        assertTrue(shadowOf(crumbs.getSensorManager()).getListeners().isEmpty());
        assertFalse(db.isOpen());
        String before = text(R.id.overlay_topright);
        shadowOf(locationManager).simulateGnssStatusFirstFix(1500);
        idle();
        // A GNSS first fix after quitting must leave the overlay text unchanged.
        assertEquals("GNSS status no longer heard", before, text(R.id.overlay_topright));
        crumbs.getPreferences().edit().putString("unit_distance", "km").commit();
        // A preference change after quitting no longer reaches the activity, so the unit stays m.
        assertEquals("m", crumbs.unit_distance);
    }
}
