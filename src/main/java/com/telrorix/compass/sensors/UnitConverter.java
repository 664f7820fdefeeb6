/*
 * Stateless float conversions between metric and imperial lengths and between speed units.
 */
package com.telrorix.compass.sensors;

public class UnitConverter
{
    public static float metersToKilometers (float meters)
    {
        return meters / 1000.0f;
    }

    public static float metersToFeet (float meters)
    {
        // For example 1000 m gives about 3280.84 ft.
        return meters * 3.28084f;
    }

    public static float feetToMiles (float feet)
    {
        // 5280 feet per mile, so 10560 ft gives 2 miles.
        return feet / 5280.0f;
    }

    public static float kmhToMs (float kmh)
    {
        // 0.27777776 is 1/3.6, so 36 km/h gives about 10 m/s.
        return kmh * 0.27777776f;
    }

    public static float msToKmh (float ms)
    {
        // 3600 seconds per hour over 1000 meters per kilometer, so 10 m/s gives 36 km/h.
        return ms * 3.6f;
    }

    public static float msToMph (float ms)
    {
        // 3600 seconds per hour over 1609.344 meters per mile, so 10 m/s gives about 22.37 mph.
        return ms * 3600.0f / 1609.344f;
    }

}
