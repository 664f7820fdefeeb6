package com.telrorix.compass.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telrorix.compass.activities.DistressCallService;
import com.telrorix.compass.jni.Distress;

import java.lang.ref.WeakReference;

/** Broadcast receiver that listens for screen ON/OFF messages and tells the
 * service whether the distress state is armed. */
public class ScreenStateReceiver extends BroadcastReceiver {
    private WeakReference serviceRef = null;
    private Distress distressState = null;

    /**
     * Only a weak reference is held, so this receiver does not keep the service alive.
     */
    public ScreenStateReceiver(DistressCallService s, Distress ds) {
        this.distressState = ds;

        // The receiver should _not_ cause the service to be created, but it
        // can use a reference to a service that's already running.
        this.serviceRef = new WeakReference(s);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        assert(distressState != null);
        // A single timestamp is used both to record the event and to check arming, so both see the
        // same moment.
        long now = System.currentTimeMillis();

        // Record screen on/off events in the distress state.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // Screen on counts as the alert button being pressed, screen off as released.
            this.distressState.setAlertButton(true, now);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            this.distressState.setAlertButton(false, now);
        }

        // Notify the service whether the distress state is armed.
	if (this.distressState.isArmed(now) == true) {
            ((DistressCallService)this.serviceRef.get()).arm();
        } else {
            ((DistressCallService)this.serviceRef.get()).disarm();
        }
    }
}
