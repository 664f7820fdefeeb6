/*
 * Holds the system location and sensor managers, fetched once in the constructor, and starts and
 * stops location updates and accelerometer and magnetometer listeners with them. Each start method
 * first checks that the source is available and returns whether it registered the listener. The
 * stop method for the same source unregisters that listener, so callers pass the same instance to
 * both. If a manager is null, the matching availability checks return false and the stop methods
 * do nothing.
 */
package com.telrorix.compass.phone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;

public class PhoneSensors {
    private LocationManager theLocationManager = null;
    private SensorManager theSensorManager = null;

    public PhoneSensors(Context context) {
        this.theLocationManager = (LocationManager)context.
                getSystemService(Context.LOCATION_SERVICE);
        this.theSensorManager = (SensorManager)context.
                getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean isGpsEnabled() {
        // Returns false when there is no location manager, so startLocationUpdates then registers
        // nothing.
        return ((this.theLocationManager != null) && 
		      this.theLocationManager.
		      isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public boolean startAccelerometer(SensorEventListener l) {
        Sensor theAccel = null;
        // hasAccelerometer also rules out a null sensor manager before registerListener is
        // reached.
        boolean gotIt = (this.hasAccelerometer());

        if (gotIt) {
            theAccel = this.theSensorManager.
                    getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.theSensorManager.registerListener(l, theAccel,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        return gotIt;
    }

    public boolean startLocationUpdates(LocationListener lsnr) {
	boolean did_notify = false;

        // Update every 5 meters
	if (this.isGpsEnabled()) {
	    // Both the network and GPS providers are registered, with a minimum of 1000 ms and 5 m
	    // between updates, but only when GPS is enabled.
	    this.theLocationManager.
		    requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                   1000, 5, lsnr);
	    this.theLocationManager.
		    requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                   1000, 5, lsnr);
	    did_notify = true;
	}

	return did_notify;
    }

    public void stopLocationUpdates(LocationListener l) {
	// A null manager or listener is ignored; removeUpdates drops this listener from every provider
	// it was registered with.
	if ((this.theLocationManager != null) && (l != null)) {
	    this.theLocationManager.removeUpdates(l);
	}
    }

    public boolean hasAccelerometer() {
        return ((this.theSensorManager != null) &&
	        (this.theSensorManager.
		getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null));
    }

    public boolean startMagnetometer(SensorEventListener l) {
        Sensor theMagno = null;
        boolean gotIt = (this.hasMagnetometer());

        if (gotIt) {
            theMagno = this.theSensorManager.
                    getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            this.theSensorManager.registerListener(l, theMagno,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        return gotIt;
    }

    public void stopAccelerometer(SensorEventListener l) {
        if ((this.theSensorManager != null) && (l != null)) {
            Sensor theAccel = null;

            theAccel = this.theSensorManager.
                    getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Only the accelerometer is unregistered, so a listener that also receives
            // magnetometer events keeps getting them.
            this.theSensorManager.unregisterListener(l, theAccel);
        }
    }

    public boolean hasMagnetometer() {
        return ((this.theSensorManager != null) &&
                (this.theSensorManager.
                getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null));
    }

    public void stopMagnetometer(SensorEventListener l) {
        if ((this.theSensorManager != null) && (l != null)) {
            Sensor theMagno = null;

            theMagno = this.theSensorManager.
                    getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            this.theSensorManager.unregisterListener(l, theMagno);
        }
    }
}
