/*
 * Plain mutable pair of float latitude and longitude, returned by the URI handlers' parsing.
 */
package com.telrorix.compass.sharing;

public class GeoPoint
{
    public float latitude = 0;
    public float longitude = 0;

    public GeoPoint (float newLatitude, float newLongitude)
    {
        latitude = newLatitude;
        longitude = newLongitude;
    }
}
