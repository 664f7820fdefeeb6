package com.telrorix.compass.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telrorix.compass.activities.DistressCallService;

import java.lang.ref.WeakReference;

/** Broadcast receiver that forwards the events it receives to the running
 * service. */
public class ServiceEventReceiver extends BroadcastReceiver {
    private WeakReference serviceRef = null;

    /**
     * Only a weak reference is held, so this receiver does not keep the service alive after it is
     * destroyed.
     */
    public ServiceEventReceiver(DistressCallService s) {
        // The receiver should _not_ cause the service to be created, but it
        // can use a reference to a service that's already running.
        this.serviceRef = new WeakReference(s);
    }

    /**
     * Each broadcast is forwarded unchanged to the service's cancelDistressCall.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((DistressCallService)this.serviceRef.get()).cancelDistressCall();
    }
}
