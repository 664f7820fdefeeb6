package com.telrorix.compass.sensors;

import android.hardware.SensorManager;
import android.location.Location;

import com.telrorix.compass.jni.Router;
import com.telrorix.compass.jni.RouterState;
import com.telrorix.compass.jni.location.LocationConverter;

/** Keeps the current location and sensor state and fills snapshots
    from it. */
public class GpsStateTracker extends Router
{
    // Accuracy status of the magnetic field sensor.
    private int magneticAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    /**
     * Starts true, so snapshots report a valid field until a magnetic reading says otherwise.
     */
    private boolean magneticFieldValid = true;
    private int satelliteCount = 0;

    /** Accuracy of the last GPS fix in whole meters, 0 when unknown. */
    private int gpsAccuracy = 0;

    // Keys: 0 satellite count, 1 magnetic sensor accuracy,
    // 2 magnetic field validity, 3 GPS accuracy.
    public synchronized void setSetting (int key, int value)
    {
        // Unknown keys trip the assertion only when assertions are enabled; otherwise they are
        // ignored.
        switch (key)
        {
            case 0:
                satelliteCount = value;
                break;
            case 1:
                magneticAccuracy = value;
                break;
            case 2:
                magneticFieldValid = value != 0;
                break;
            case 3:
                gpsAccuracy = value;
                break;
            default:
                assert false;
                break;
        }
    }

    /** Passes the given target on to the router. */
    public synchronized void setTarget (Location target)
    {
        super.setTarget (LocationConverter.fromLocation (target));
    }

    /** This updates the location with the given time so a snapshot can be
        taken later. */
    public synchronized void setLocationAt (Location location, long when)
    {
        super.updateLocation (LocationConverter.fromLocation (location), when);

        // A lost location also resets the satellite count to 0.
        if (location == null)
        {
            setSetting (0, 0);
        }
    }

    /**
     * If the state has no known location, the snapshot keeps its previous lastLocation.
     */
    public synchronized void fillSnapshot (SensorSnapshot snapshot, long when)
    {
        // Fill in the snapshot from the router state at the given time.
        RouterState state = getState (when);

        if (state.isLocationKnown ())
        {
            snapshot.lastLocation = LocationConverter.toLocation (state.getLocation ());
        }

        snapshot.azimuth = state.getAzimuth ();
        snapshot.isMagnetic = state.isMagnetic ();
        snapshot.isFromGps = state.isFromGps ();
        snapshot.speed = state.getSpeed ();
        snapshot.direction = state.getDirection ();
        snapshot.distance = state.getDistance ();

        // The state is closed after every read, so it must not be kept beyond this method.
        state.close ();
    }

    public synchronized void fillFixStatus (SensorSnapshot snapshot, long when)
    {
        // Medium and high accuracy count as steady; anything else, including 0 for unknown, marks
        // the snapshot as needing calibration.
        switch (magneticAccuracy)
        {
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                snapshot.needsCalibration = false;
                break;
            default:
                snapshot.needsCalibration = true;
        }

        snapshot.isMagneticFieldValid = magneticFieldValid;
    }

    /**
     * Copies the satellite count and GPS accuracy last stored through setSetting.
     */
    public synchronized void fillCounts (SensorSnapshot snapshot, long when)
    {
        snapshot.satelliteCount = satelliteCount;
        snapshot.gpsAccuracy = gpsAccuracy;
    }

}
