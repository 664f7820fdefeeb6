package com.telrorix.compass.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telrorix.compass.R;
import com.telrorix.compass.sensors.UnitConverter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

/** Methods used to format map coordinates so that they preserve the proper
 * number of significant digits. */
public class GeoFormatter {
    /**
     * The formats are shared statics whose symbols are changed on each call before use.
     */
    private static final DecimalFormatSymbols formatSymbols =
            new DecimalFormatSymbols();
    private static final DecimalFormat coordinateFormat = new
            DecimalFormat("0.000000");
    private static final DecimalFormat distanceFormat = new
            DecimalFormat("0.#");
    private static final DecimalFormat integerFormat = new
            DecimalFormat("0");

    /** Convert a formatted float value to a float. This accounts for
     * differences between "," and "." as valid decimal separators. */
    public static float parseCoordinate(String text) throws ParseException {
        // Both "12,5" and "12.5" parse to 12.5.
        String adjusted = text.replace(',', '.');

        formatSymbols.setDecimalSeparator('.');
        coordinateFormat.setDecimalFormatSymbols(formatSymbols);

        return coordinateFormat.parse(adjusted).floatValue();
    }

    /** Format a coordinate referenced to either latitude or longitude. */
    public static String formatCoordinate(float coord) {
        // The separator is forced to "." so output does not depend on the device locale.
        formatSymbols.setDecimalSeparator('.');
        coordinateFormat.setDecimalFormatSymbols(formatSymbols);

        return coordinateFormat.format(coord);
    }

    /** Convert a distance in meters to kilometers or miles, depending on the
     * configured units, and format it for use in a text view.
     *  @param  ctx     Android context.
     *  @param  meters  Pure distance. */
    public static String formatDistance(Context ctx, float meters) {
        // Below one big unit the small unit is shown as a whole number; from one upward, one
        // decimal. For example, 800 m gives "800 m" and 1500 m gives "1.5 km".
        float magnitude = UnitConverter.metersToKilometers(meters);
        String smallUnit = ctx.getResources().getString(R.string.m);
        String bigUnit = ctx.getResources().getString(R.string.km);

        if (usesImperialUnits(ctx)) {
            // In imperial mode the meters variable is reused to hold feet, and magnitude becomes
            // miles computed from it.
            meters = UnitConverter.metersToFeet(meters);
            magnitude = UnitConverter.feetToMiles(meters);
            smallUnit = ctx.getResources().getString(R.string.ft);
            bigUnit = ctx.getResources().getString(R.string.mi);
        }

        formatSymbols.setDecimalSeparator('.');
        // The same threshold picks the format, the value and the unit, so all three must stay in
        // step.
        DecimalFormat distanceFmt = (magnitude >= 1.0f) ?
                distanceFormat : integerFormat;
        distanceFmt.setDecimalFormatSymbols(formatSymbols);

        return String.format(Locale.US, "%s %s",
                distanceFmt.format((magnitude >= 1.0f) ? magnitude : meters),
                (magnitude >= 1.0f) ? bigUnit : smallUnit);
    }

    /** Format a lat/lon pair for text view display. */
    public static String formatLocation(Context ctx, float lat, float lon) {
        String latString = formatCoordinate(lat);
        String lonString = formatCoordinate(lon);
        
        return latString + ", " + lonString;
    }

    /** Format a string pair for text view display. */
    public static String formatPair(String s1, String s2) {
        return String.format(Locale.US, "%s / %s", s1, s2);
    }

    /** Check to see if imperial units should be used. */
    private static boolean usesImperialUnits(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Any stored value other than "m" selects imperial units. A missing value defaults to
        // metric.
        String unitsPref = sp.getString("pref_display_units", "m");

        return (unitsPref.equals("m") == false);
    }

    /** Format a speed in meters per second as a whole number in the configured units. */
    public static String formatSpeed(Context ctx, float ms) {
        float magnitude = Math.round(UnitConverter.msToKmh(ms));
        String unit = ctx.getResources().getString(R.string.kmh);

        if (usesImperialUnits(ctx)) {
            magnitude = Math.round(UnitConverter.msToMph(ms));
            unit = ctx.getResources().getString(R.string.mih);
        }

        // Output is rounded to a whole number before formatting.
        formatSymbols.setDecimalSeparator('.');
        DecimalFormat speedFmt = integerFormat;
        speedFmt.setDecimalFormatSymbols(formatSymbols);

        return String.format(Locale.US, "%s %s",
                speedFmt.format(magnitude),
                unit);
    }
}
