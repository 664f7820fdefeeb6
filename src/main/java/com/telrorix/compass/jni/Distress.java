/*
 * Owns a native distress detector. Callers feed it alert-button state and three-axis acceleration,
 * each stamped with a time, then poll isArmed and isPanic at a given time. reset clears its native
 * state.
 */
package com.telrorix.compass.jni;

public class Distress extends NativeHandle {
	public Distress() {
		super();
		handle = CCJNI.cmps_distress_alloc();
		CCJNI.cmps_distress_init(handle);
	}

	@Override
	protected void release() {
		CCJNI.cmps_distress_release(handle);
		CCJNI.cmps_distress_free(handle);
	}

	public void setAlertButton(boolean held, long now) {
		CCJNI.cmpss_distress_update_alert_button(handle, held ? 1 : 0, now);
	}

	public void updateAcceleration(float[] accel, long now) {
		// The assert only runs when assertions are enabled. Otherwise a shorter array fails at
		// accel[2], and extra elements are ignored.
		assert accel.length == 3;

		CCJNI.cmpss_distress_update_acceleration(handle, accel[0], accel[1], accel[2], now);
	}

	public boolean isArmed(long now) {
		return CCJNI.cmpss_distress_armed(handle, now) != 0;
	}

	public void reset() {
		CCJNI.cmpss_distress_reset(handle);
	}

	public boolean isPanic(long now) {
		return CCJNI.cmpss_distress_panic(handle, now) != 0;
	}
}
