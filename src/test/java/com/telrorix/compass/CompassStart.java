/*
 * Starts the app as a launcher would, inside Robolectric, and prints the resulting screen text
 * instead of asserting anything. PhoneProvider.registerAll runs before the activity is built, so
 * content queries made at start-up find the providers it registers. Time is driven by a loop that
 * sleeps in real time for background threads and then drains the main looper.
 */
package com.telrorix.compass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.telrorix.compass.stubs.PhoneProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the phone. Registers the stand-in providers, opens the manifest's launcher
 * activity, lets the compass run a few seconds, optionally with a GPS fix given as
 * -Dfix=LAT,LON, and prints what the screen shows. Not a test: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class CompassStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhoneProvider.registerAll();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The activity is looked up from the manifest's MAIN/LAUNCHER entry rather than named, so
        // the run follows whatever activity the manifest marks; with none, launcher is null here.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(context, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        String fix = System.getProperty("fix", "");
        // Forty passes of 100 ms make about four seconds, and the fix goes in at pass 10, roughly
        // one second after start.
        for (int tenth = 0; tenth < 40; tenth++) {
            // A value such as 52.52,13.405 splits into latitude 52.52 and longitude 13.405; the
            // empty default has no comma, so no fix is sent.
            if (tenth == 10 && fix.contains(",")) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(fix.split(",")[0]));
                location.setLongitude(Double.parseDouble(fix.split(",")[1]));
                location.setAccuracy(5f);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                        .simulateLocation(location);
            }
            Thread.sleep(100);
            // The sleep gives background threads real time, then idle runs whatever they posted to
            // the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("title:         " + activity.getTitle());
        for (int id : new int[] {R.id.target_text, R.id.distance_text, R.id.alert_text}) {
            System.out.printf("%-14s %s%n", activity.getResources().getResourceEntryName(id) + ":",
                    ((TextView) activity.findViewById(id)).getText());
        }
    }
}
