package com.telrorix.compass.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.telrorix.compass.sensors.UnitConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoFormatterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void distanceAndSpeedInBothUnitSystems() {
        // Metres below a kilometre, then kilometres with one decimal; speed is m/s × 3.6.
        assertEquals("800 m", GeoFormatter.formatDistance(context, 800f));
        assertEquals("1.5 km", GeoFormatter.formatDistance(context, 1500f));
        assertEquals("36 km/h", GeoFormatter.formatSpeed(context, 10f)); // from m/s
        assertEquals(10f, UnitConverter.kmhToMs(36f), 0.001f);

        // The unit is read from preferences on each call, so the calls after this one switch to
        // imperial units.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_display_units", "mi").commit();
        // 100 m is 328.08 ft, shown as 328; 2000 m is 1.243 mi, shown as 1.2; 10 m/s is 22.37 mph,
        // shown as 22.
        assertEquals("328 ft", GeoFormatter.formatDistance(context, 100f));
        assertEquals("1.2 mi", GeoFormatter.formatDistance(context, 2000f));
        assertEquals("22 mph", GeoFormatter.formatSpeed(context, 10f));
    }
}
