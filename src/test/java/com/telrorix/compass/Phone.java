/*
 * Static helpers that drive Robolectric's shadows for the sensor manager, location manager, main
 * looper and alert dialogs, so tests can feed readings, fixes and taps and let time pass. The one
 * shared state is sensorNanos, which sendCompassReadings advances and sendSensor stamps on each
 * event. A sensor type must be added with addSensors before readings of that type can be sent.
 */
package com.telrorix.compass;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** Plays the phone in tests: sensors, GPS, the passing of time, and the user at a dialog. */
public class Phone {
    /** Readings more than a second apart, as the compass task takes at most one a second. */
    private static long sensorNanos = 0;

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SensorManager sensors() {
        return (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    }

    public static LocationManager gps() {
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void addSensors(int... types) {
        for (int type : types) {
            shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * Uses sensorNanos without advancing it, so several calls in a row carry the same timestamp.
     */
    public static void sendSensor(int type, int accuracy, float... values) {
        Sensor sensor = sensors().getDefaultSensor(type);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setAccuracy(accuracy)
                .setTimestamp(sensorNanos).build());
    }

    /** One accelerometer and one magnetometer reading: the phone lies flat, facing north. */
    public static void sendCompassReadings(int accuracy, float magneticNorth) {
        // Two seconds per call keeps each pair well past one second apart: three calls stamp 2 s,
        // 4 s and 6 s.
        sensorNanos += 2000000000L;
        sendSensor(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
                0f, 0f, 9.81f);
        sendSensor(Sensor.TYPE_MAGNETIC_FIELD, accuracy, 0f, magneticNorth, -30f);
    }

    /** A GPS fix a second after the last; a negative bearing gives one without course or speed. */
    public static Location fix(double lat, double lon, float accuracy, float bearing, float speed) {
        // Moving the main looper's clock forward a second first makes the elapsed-realtime value
        // read below lie a second past the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Bearing and speed are set only for a bearing of zero or more, so a negative bearing
        // leaves the fix with neither.
        if (bearing >= 0) {
            location.setBearing(bearing);
            location.setSpeed(speed);
        }
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps()).simulateLocation(location);
        // Idling after the simulated fix runs any main-thread work it set off before the fix is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    /** Lets background work run for the given time while the main looper keeps pace. */
    public static void runFor(long millis) {
        // Each 50 ms step sleeps for real so background threads progress, then advances the
        // looper's clock by the same amount; runFor(120) steps at 0, 50 and 100, so 150 ms pass.
        for (long passed = 0; passed < millis; passed += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Leaves a screen, and lets its compass task end at the task's next pass. */
    public static void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        // 1100 ms is just over one second, giving the compass task the pass at which it ends.
        runFor(1100);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last ShadowAlertDialog reset.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Taps the positive button of the latest dialog. */
    public static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // The 100 ms after the tap lets the work the button started finish on both threads.
        runFor(100);
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
