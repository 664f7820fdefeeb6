package com.telrorix.compass.sensors;

import android.location.Location;

import com.telrorix.compass.jni.CompassMath;

/** The compass state at one instant, passed from the background
    update task to the UI thread. */
public class SensorSnapshot
{
    public float speed = 0;

    public float pitch = 0;

    public float heading = 0;

    public boolean hasGpsFix = false;

    public boolean hasCompass = false;

    public float accuracy = 0;

    public Location lastLocation = null;

    public boolean isRotating = false;

    public boolean isValid = true;

    /** The number of GPS satellites reported by the provider. */
    public int satelliteCount = 0;

    public int fixQuality = 0;

    /** Copied from the distress call service state. */
    public boolean isInitialized = false;

    /**
     * Headings are compared through CompassMath.azimuthToDirection with 16 rather than directly.
     * Of the location only its presence is compared, so the first fix is published; speed,
     * satellite count and fix quality are not compared, so changes in those alone do not make
     * snapshots differ.
     */
    public boolean isSameAs (SensorSnapshot other)
    {
        // Floats that differ by less than 0.01 count as equal.
        final double epsilon = 0.01;

        return Math.abs (CompassMath.azimuthToDirection
                                 (heading, 16) -
                 CompassMath.azimuthToDirection
                                 (other.heading, 16)) < epsilon &&
               Math.abs (pitch - other.pitch) < epsilon &&
               (lastLocation == null) == (other.lastLocation == null) &&
               Math.abs (accuracy - other.accuracy) < epsilon &&
               hasGpsFix == other.hasGpsFix &&
               hasCompass == other.hasCompass &&
               isRotating == other.isRotating &&
               isValid == other.isValid &&
               isInitialized == other.isInitialized;
    }

}
