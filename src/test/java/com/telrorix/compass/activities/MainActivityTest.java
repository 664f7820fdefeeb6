package com.telrorix.compass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telrorix.compass.Phone.dialogMessage;
import static com.telrorix.compass.Phone.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.Menu;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.telrorix.compass.Phone;
import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.sensors.SensorSnapshot;
import com.telrorix.compass.stubs.PhoneProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Accuracy levels passed to Phone.sendCompassReadings; LOW is what brings up the calibration
     * alert line and dialog in the tests below.
     */
    private static final int HIGH = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    private static final int LOW = SensorManager.SENSOR_STATUS_ACCURACY_LOW;

    /**
     * Stays null until open() runs, so tearDown only closes an activity that a test actually
     * built.
     */
    private ActivityController<MainActivity> controller = null;
    private MainActivity activity = null;

    @Before
    public void setUp() {
        PhoneProvider.registerAll();
        MainViews.infoDialog = null; // a static slot, which an earlier test's dialog may hold
    }

    @After
    public void tearDown() {
        if (controller != null) {
            Phone.close(controller);
        }
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its listeners are live
        // before the first reading is sent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The same 1.5 s wait follows every input in these tests, so that an update has reached
        // the screen before it is asserted.
        Phone.runFor(1500);
    }

    private String alert() {
        return Phone.text(activity, R.id.alert_text);
    }

    /** The colour in the middle of an image view, which tells the skin's placeholders apart. */
    private int colour(int id) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable())
                .getBitmap();
        // Masking drops the alpha byte, so an opaque grey 0xFF9E9E9E compares equal to 0x9E9E9E
        // whatever the placeholder's transparency.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    /** The angle at which the needle's last rotation leaves it. */
    private float needleAngle() {
        // Asking for the transformation at Long.MAX_VALUE gives the animation's final state, so
        // the angle is where the needle rests once the last turn is over.
        Transformation end = new Transformation();
        activity.findViewById(R.id.compass_arrow).getAnimation().getTransformation(Long.MAX_VALUE,
                end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // For a rotation by θ, MSCALE_X is cos θ and MSKEW_Y is sin θ, and a pivot only adds
        // translation. For 164°, cos ≈ -0.961 and sin ≈ 0.276, and atan2 gives 164 back. Angles
        // past 180 come back negative: 200 reads as -160.
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    @Test
    public void compassFollowsSensorsAndGps() {
        Phone.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        // Written before open() so that the speed shows once a fix arrives.
        prefs().edit().putBoolean("pref_show_speed", true).commit();
        open();
        // Before any reading there is no direction: the title says so, and the skin shows its grey
        // dial and red arrow.
        assertEquals("No direction available", activity.getTitle().toString());
        assertEquals("Waiting for location...", alert());
        assertEquals(0x9E9E9E, colour(R.id.compass_bg));
        assertEquals(0xE53935, colour(R.id.compass_arrow));

        // A high-accuracy magnetic reading sets the title but clears no alert: the location alert
        // stays until a fix comes.
        Phone.sendCompassReadings(HIGH, 30f);
        Phone.runFor(1500);
        assertEquals("Magnetic compass", activity.getTitle().toString());
        assertEquals("Waiting for location...", alert());

        Phone.fix(52.52, 13.40, 5f, 90f, 10f); // moving east at 10 m/s
        Phone.runFor(1500);
        assertEquals("", alert());
        // With no target the line shows only the speed: 10 m/s × 3.6 = 36 km/h.
        assertEquals("36 km/h", Phone.text(activity, R.id.distance_text));
        assertEquals(0x1E88E5, colour(R.id.compass_bg)); // the dial for a GPS course

        controller.pause().resume(); // back from another screen while the readings go on
        // Readings resent after resume must still reach the activity for the GPS-course dial to
        // hold.
        Phone.sendCompassReadings(HIGH, 30f);
        Phone.fix(52.52, 13.40, 5f, 90f, 10f);
        Phone.runFor(1500);
        assertEquals(0x1E88E5, colour(R.id.compass_bg));
    }

    @Test
    public void headingThatArrivesDuringATurnIsTurnedToAfterIt() {
        open();
        // The activity is fed a SensorSnapshot directly, bypassing sensors and GPS; the same
        // object is changed and passed twice.
        SensorSnapshot state = new SensorSnapshot();
        state.isMagnetic = true;
        state.direction = 90f;
        activity.applyState(state);
        state.direction = 180f;
        activity.applyState(state); // while the 250 ms turn to 90 runs
        // 600 ms covers the first 250 ms turn and then the second. The needle ending at 164 shows
        // that the heading that came mid-turn was not dropped.
        Phone.runFor(600);
        assertEquals(164f, needleAngle(), 0.01f); // 180 less the declination of 16
    }

    @Test
    public void compassWithoutMagnetometerUsesTheGpsCourse() {
        // No sensors are added here, so the device has no magnetometer and the explanatory dialog
        // shows at start.
        open();
        assertEquals("This device has no magnetic sensor. The compass works from the GPS course"
                + " while you move.", dialogMessage());
        // Moving south at 2 m/s gives a GPS course, which alone sets the title.
        Phone.fix(52.52, 13.40, 5f, 180f, 2f);
        Phone.runFor(1500);
        assertEquals("GPS compass", activity.getTitle().toString());
    }

    @Test
    public void goToBookmark() {
        // Written straight to the store before the activity starts. It is closed so that the
        // bookmarks screen reads the rows afresh.
        BookmarkStore store = new BookmarkStore(RuntimeEnvironment.getApplication());
        store.add(new PlaceRecord(52.53f, 13.40f, "Tower"));
        store.add(new PlaceRecord(48.85f, 2.35f, "Other"));
        store.close();
        // Together with speed on, the minimal theme is used, which the orange arrow checked below
        // confirms.
        prefs().edit().putBoolean("pref_show_speed", true).putString("pref_theme", "minimal")
                .commit();
        open();
        assertEquals(0xFB8C00, colour(R.id.compass_arrow));

        pickBookmark(1); // the oldest, shown last
        assertEquals("Tower", Phone.text(activity, R.id.target_text));
        Phone.fix(52.52, 13.40, 5f, -1f, 0f);
        Phone.runFor(1500);
        // 0.01° of latitude north is about 1.11 km, shown as 1.1 km. The part after the slash is a
        // dash for this fix, with speed 0 and bearing -1.
        assertEquals("1.1 km / -", Phone.text(activity, R.id.distance_text));

        // The unit is changed after the activity started; the next fix shows it.
        prefs().edit().putString("pref_display_units", "mi").commit();
        Phone.fix(52.51, 13.40, 5f, -1f, 0f);
        Phone.runFor(1500);
        // 0.02° of latitude is about 2.22 km, or 1.38 mi, shown as 1.4 mi.
        assertEquals("1.4 mi / -", Phone.text(activity, R.id.distance_text));

        // With GPS off, the pick is refused with a dialog and the earlier target "Tower" stays.
        shadowOf(Phone.gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pickBookmark(0);
        assertEquals("GPS is not available. Turn it on to go to a bookmark.", dialogMessage());
        assertEquals("Tower", Phone.text(activity, R.id.target_text));
    }

    /** Menu Bookmarks, tap a row, and back to the compass with it. */
    private void pickBookmark(int row) {
        shadowOf(activity).clickMenuItem(R.id.menu_bookmarks);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 1001 is the request code the compass uses to start the bookmarks list.
        assertEquals(1001, started.requestCode);
        BookmarksActivity list = Robolectric.buildActivity(BookmarksActivity.class, started.intent)
                .setup().get();
        shadowOf((ListView) list.findViewById(R.id.pois_layout)).performItemClick(row);
        // A tap on a row finishes the list with that row as its result.
        assertTrue(list.isFinishing());
        // Pausing first and resuming after the result mirrors a real return: onActivityResult
        // comes before onResume.
        controller.pause();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                shadowOf(list).getResultIntent());
        controller.resume();
        Phone.runFor(1500);
    }

    @Test
    public void sendMyLocation() {
        prefs().edit().putString("pref_sharing_uri", "www.openstreetmap.org").commit();
        open();
        // A RoboMenu is filled by hand, since the options menu is not inflated here;
        // onPrepareOptionsMenu must run again to refresh the item's state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Without a location there is nothing to send, so the item is off.
        assertFalse(menu.findItem(R.id.menu_send_location).isEnabled());

        Phone.fix(52.52, 13.40, 5f, -1f, 0f);
        Phone.runFor(1500);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_send_location).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.menu_send_location);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The body is a geo URI with six decimals, a blank line, then the map link for the host
        // set above.
        assertEquals("geo:52.520000,13.400000\n\n"
                + "http://www.openstreetmap.org/?mlat=52.520000&mlon=13.400000",
                sms.getStringExtra("sms_body"));

        // From here Robolectric resolves only registered activities, so starting the SMS screen
        // fails and the activity's error dialog shows instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app can send
        shadowOf(activity).clickMenuItem(R.id.menu_send_location);
        assertEquals("No app on this phone can send the message.", dialogMessage());
    }

    @Test
    public void alertLinePriority() {
        Phone.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        open();
        // A field of 100 is outside Earth's range and the accuracy is low. The magnet alert is the
        // one shown, so it outranks calibration.
        Phone.sendCompassReadings(LOW, 100f); // a magnet, and an uncalibrated sensor
        Phone.runFor(1500);
        assertEquals("Close to a magnet: the compass may be wrong", alert());
        // Back in range but still low accuracy: calibration is next in line.
        Phone.sendCompassReadings(LOW, 30f);
        Phone.runFor(1500);
        assertEquals("The compass needs calibration", alert());
        prefs().edit().putBoolean("pref_show_waiting_alert", false).commit();
        Phone.sendCompassReadings(HIGH, 30f);
        Phone.runFor(1500);
        assertEquals("", alert()); // waiting for a location, but that alert is switched off
    }

    @Test
    public void onceOnlyDialogStaysAwayWhenTicked() {
        Phone.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        // Dialogs go through the single MainViews.infoDialog slot, so each must be dismissed
        // before another can show.
        open();
        Phone.sendCompassReadings(LOW, 30f);
        Phone.runFor(1500);
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back frees the slot for the next
        Phone.runFor(100);
        Phone.sendCompassReadings(HIGH, 100f);
        Phone.runFor(1500);
        assertEquals("The magnetic field is outside Earth's range, perhaps near a magnet or metal."
                + " The magnetic compass can't be trusted here.", dialogMessage());
        Phone.pressOk(); // not ticked
        // OK without the box ticked leaves the range alert on.
        assertTrue(prefs().getBoolean("pref_show_magnetic_range_alert", false));

        // The field is back in range and then the accuracy is low, which brings the calibration
        // dialog up again.
        Phone.sendCompassReadings(HIGH, 30f);
        Phone.sendCompassReadings(LOW, 30f);
        Phone.runFor(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The magnetic sensor needs calibration: move the phone in a figure of eight a"
                + " few times.", dialogMessage());
        ((CheckBox) dialog.findViewById(R.id.dont_show)).setChecked(true);
        Phone.pressOk();
        // With the box ticked, OK stores the alert's flag as off.
        assertFalse(prefs().getBoolean("pref_show_calibration_alert", true));

        // Clearing Robolectric's record of dialogs lets the null check below show that no new
        // dialog opened, while the alert line still reports calibration.
        ShadowAlertDialog.reset();
        Phone.sendCompassReadings(HIGH, 30f);
        Phone.runFor(1500);
        Phone.sendCompassReadings(LOW, 30f);
        Phone.runFor(1500);
        assertEquals("The compass needs calibration", alert());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
