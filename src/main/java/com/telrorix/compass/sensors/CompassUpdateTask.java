package com.telrorix.compass.sensors;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telrorix.compass.activities.DistressCallService;
import com.telrorix.compass.activities.ImportActivity;
import com.telrorix.compass.activities.MainActivity;
import com.telrorix.compass.jni.CompassMath;
import com.telrorix.compass.phone.SmsMessage;
import com.telrorix.compass.phone.SmsReader;
import com.telrorix.compass.bookmarks.PhoneIdentityCache;

/** This task runs on a background thread, combines location and
    sensor readings into snapshots and passes changed snapshots on to
    the main activity. */
public class CompassUpdateTask extends AsyncTask
       implements SensorEventListener, LocationListener
{
    /**
     * The loop runs until stop sets this.
     */
    private volatile boolean stopped = false;
    /**
     * Nanosecond timestamp of the last reading that produced a heading; -1 until the first one.
     */
    private long lastSensorTime = -1;

    private GpsStateTracker stateTracker = new GpsStateTracker ();

    // These are the last known raw sensor values before they are
    // combined into a heading.
    private float[] gravity = null;
    private float[] magnetic = null;
    /**
     * 4x4 matrices, a size getRotationMatrix accepts alongside 3x3.
     */
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];

    private SmsReader smsReader = null;
    private PhoneIdentityCache smsIdCache = null;

    // This is the activity to get status updates.
    private MainActivity activity;

    public CompassUpdateTask (MainActivity newActivity)
    {
        activity = newActivity;
        stopped = false;

        smsReader = new SmsReader (activity);
        smsIdCache = new PhoneIdentityCache (activity);
    }

    // Passes the low, medium and high sensor accuracy levels on; anything else becomes 0.
    private int toAccuracyLevel (int sensorAccuracy)
    {
        switch (sensorAccuracy)
        {
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                return SensorManager.SENSOR_STATUS_ACCURACY_LOW;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                return SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                return SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
            default:
                break;
        }

        return 0;
    }

    /**
     * True only when the latest message ID differs from the stored one and findMessage returns a
     * message. A null stored ID always triggers a lookup. The new ID is stored even when nothing
     * is found, so the same ID is not examined again.
     */
    private boolean checkNewMessage ()
    {
        boolean changed = false;

        if (smsReader != null &&
            smsIdCache != null)
        {
            String savedId = smsIdCache.getSmsId ();

            String latestId = smsReader.getLatestMessageId ();

            if (savedId == null ||
                savedId.equals (latestId) == false)
            {
                SmsMessage found = smsReader.findMessage
                    (savedId,
                     10);

                // Remember the latest ID.
                smsIdCache.saveSmsId (latestId);

                if (found != null)
                    changed = true;
            }
        }

        return changed;
    }

    /**
     * Takes effect at the next loop check, which can be up to about a second later because of the
     * sleep.
     */
    public void stop ()
    {
        stopped = true;
    }

    public void setTarget (Location target)
    {
        stateTracker.setTarget (target);
    }

    /**
     * Reached through onProgressUpdate, so it runs on the UI thread.
     */
    protected void publishUpdates (SensorSnapshot... updates)
    {
        for (SensorSnapshot current : updates)
        {
            activity.applyState (current);
        }
    }

    @Override
    protected Object doInBackground (Object... params)
    {
        // Two snapshots are swapped rather than reallocated, so one of them always holds the last
        // published state.
        SensorSnapshot last = new SensorSnapshot ();
        SensorSnapshot current = new SensorSnapshot ();
        boolean first = true;
        long frame = 0;

        while (stopped != true)
        {
            try
            {
                // Samples once per second; an interrupt is only logged and the loop goes on.
                Thread.sleep (1000);
            }
            catch (InterruptedException oops)
            {
                oops.printStackTrace ();
            }

            long now = System.currentTimeMillis ();

            current.isCalling = DistressCallService.isCalling;
            stateTracker.fillSnapshot (current, now);
            stateTracker.fillFixStatus (current, now);
            stateTracker.fillCounts (current, now);

            // The first pass always publishes, even if it equals the blank starting snapshot.
            if (current.isSameAs (last) == false ||
                first)
            {
                // After the swap below, the published object is only compared against until the
                // next change.
                publishProgress (new SensorSnapshot[] {current});

                first = false;

                // Keep the published snapshot for the next comparison.
                SensorSnapshot temp = last;
                last = current;
                current = temp;
            }

            // With one-second sleeps, messages are checked about every ten seconds, starting on
            // the first pass when frame is 0.
            final long messageCheckPeriod = 10;

            boolean newMessage = (frame % messageCheckPeriod == 0) ? checkNewMessage () : false;

            if (newMessage)
            {
                Intent launch = new Intent (activity, ImportActivity.class);
                activity.startActivity (launch);
            }

            ++frame;
        }

        // Reached only after stop; the cache and tracker are released on this background thread.
        smsIdCache.close();

        stateTracker.close ();

        return null;
    }

    /* This is called from a different thread than the update loop,
       so it is synchronized. */
    @Override
    synchronized public void onLocationChanged (Location location)
    {
        // A null location skips these checks and marks the location as lost.
        if (location != null)
        {
            if (location.getProvider ().equals (LocationManager.GPS_PROVIDER) == false ||
                location.hasAccuracy () == false)
            {
                // Only GPS readings with an accuracy are used.
                return;
            }

            // Accuracy is truncated to whole meters, so 12.8 becomes 12. It is stored even above
            // the limit below, so the snapshot still shows it.
            stateTracker.setSetting
                (3,
                 (int)location.getAccuracy ());

            // Readings worse than 50 m update the accuracy but not the position.
            if (location.getAccuracy () > 50.0f)
            {
                // Too inaccurate to use.
                return;
            }
        }

        stateTracker.setLocationAt (location, System.currentTimeMillis ());
    }

    @Override
    protected void onProgressUpdate (Object[] updates)
    {
        publishUpdates ((SensorSnapshot[]) updates);
    }

    @Override
    synchronized public void onProviderDisabled (String providerName)
    {
        stateTracker.setLocationAt (null, System.currentTimeMillis ());
    }

    @Override
    public void onProviderEnabled (String providerName)
    {
    }

    @Override
    public void onAccuracyChanged (Sensor sensor, int accuracy)
    {
    }

    /* This is called from a different thread than the update loop,
       so it is synchronized. */
    @Override
    synchronized public void onSensorChanged (SensorEvent event)
    {
        // Readings are used at most once per second.
        if (lastSensorTime > 0 &&
            event.timestamp - lastSensorTime < 1000000000)
        {
            // Event timestamps are in nanoseconds, so 1000000000 is one second; lastSensorTime
            // only moves when a heading is computed.
            return;
        }

        if (event.sensor.getType () == Sensor.TYPE_ACCELEROMETER)
        {
            // Copy the last gravity vector.
            gravity = event.values.clone ();
        }

        if (event.sensor.getType () == Sensor.TYPE_MAGNETIC_FIELD)
        {
            // Copy the last magnetic field.
            magnetic = event.values.clone ();

            // Accuracy and field validity are both taken from this same magnetic event.
            stateTracker.setSetting (1, toAccuracyLevel (event.accuracy));

            // Check if we have a reasonable magnetic field reading.
            stateTracker.setSetting (2, CompassMath.isMagneticFieldValid (CompassMath.magneticFieldStrength (magnetic)) ? 1 : 0);
        }

        // A heading needs one reading of each sensor since the last heading, because both are
        // cleared after use.
        if (gravity != null && magnetic != null)
        {
            SensorManager.getRotationMatrix (rotationMatrix, inclinationMatrix, gravity, magnetic);

            float orientation[] = new float[3];
            SensorManager.getOrientation (rotationMatrix, orientation);

            // The azimuth is in radians; convert it to degrees.
            float mainHeading = orientation[0] * 57.29578f;

            // For example, an azimuth of π/2 radians gives about 90 degrees; the result lies
            // between -180 and 180.
            stateTracker.updateMagHeading (mainHeading);

            // Discard these values, which are no longer relevant.
            magnetic = null;
            gravity = null;
            lastSensorTime = event.timestamp;
        }
    }

    /* This is called from a different thread than the update loop,
       so it is synchronized. */
    @Override
    synchronized public void onStatusChanged (String providerName, int status, Bundle extras)
    {
        // Status changes from providers other than GPS are ignored.
        if (providerName.equals (LocationManager.GPS_PROVIDER) == false)
        {
            return;
        }
        switch (status)
        {
            // Losing GPS clears the location, which also zeroes the satellite count, and resets
            // the accuracy.
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                stateTracker.setLocationAt (null, System.currentTimeMillis ());

                // Reset the GPS accuracy.
                stateTracker.setSetting (3, 0);
                break;
            default:
                // A missing "satellites" extra stores 0.
                if (extras != null)
                {
                    // Store the current number of satellites.
                    stateTracker.setSetting (
                        0,
                        extras.getInt ("satellites", 0));
                }
                break;
        }
    }

}
