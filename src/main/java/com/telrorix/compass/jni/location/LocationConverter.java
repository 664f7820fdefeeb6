/*
 * Converts between the native Location2 type and Android's Location in both directions, copying
 * latitude and longitude; a null input gives back null instead of throwing.
 */
package com.telrorix.compass.jni.location;

import android.location.Location;

import com.telrorix.compass.jni.Location2;

public class LocationConverter {
	public static Location toLocation(final Location2 from) {
        Location to = null;

        if (from != null) {
            // Only the coordinates go into the new Location; the provider label "CC" is fixed.
            to = new Location("CC");
            to.setLatitude(from.getLat());
            to.setLongitude(from.getLon());
        }

        return to;
    }

    public static Location2 fromLocation(final Location from) {
        Location2 to = null;

        if (from != null) {
            to = new Location2();
            to.setLat((float) from.getLatitude());
            to.setLon((float) from.getLongitude());

            // Bearing and speed are copied only when the source reports them, so Location2
            // otherwise keeps whatever it holds by default.
            if (from.hasBearing())
                to.setBearing(from.getBearing());
            if (from.hasSpeed())
                to.setSpeed(from.getSpeed());
        }

        return to;
    }
}
