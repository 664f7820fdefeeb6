package com.telrorix.compass.sensors;

import android.location.Location;

import com.telrorix.compass.jni.CompassMath;

/** The compass state at one instant, passed from the background
    update task to the UI thread. */
public class SensorSnapshot
{
    public float azimuth = 0;

    public float distance = 0;

    public float direction = 0;

    public boolean isMagnetic = false;

    public boolean isFromGps = false;

    public float speed = 0;

    public Location lastLocation = null;

    public boolean needsCalibration = false;

    public boolean isMagneticFieldValid = true;

    /** The number of GPS satellites reported by the provider. */
    public int satelliteCount = 0;

    public int gpsAccuracy = 0;

    /** Copied from the distress call service state. */
    public boolean isCalling = false;

    /**
     * Directions are compared through CompassMath.azimuthToDirection with 16 rather than directly.
     * Of the location only its presence is compared, so the first fix is published; azimuth,
     * satellite count and GPS accuracy are not compared, so changes in those alone do not make
     * snapshots differ.
     */
    public boolean isSameAs (SensorSnapshot other)
    {
        // Floats that differ by less than 0.01 count as equal.
        final double epsilon = 0.01;

        return Math.abs (CompassMath.azimuthToDirection
                                 (direction, 16) -
                 CompassMath.azimuthToDirection
                                 (other.direction, 16)) < epsilon &&
               Math.abs (distance - other.distance) < epsilon &&
               (lastLocation == null) == (other.lastLocation == null) &&
               Math.abs (speed - other.speed) < epsilon &&
               isMagnetic == other.isMagnetic &&
               isFromGps == other.isFromGps &&
               needsCalibration == other.needsCalibration &&
               isMagneticFieldValid == other.isMagneticFieldValid &&
               isCalling == other.isCalling;
    }

}
