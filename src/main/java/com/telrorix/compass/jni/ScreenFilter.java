/*
 * Owns a native filter for screen rotation, set up with a minimum distance. pass feeds each
 * heading and returns the filtered value, getCurrent reads it, and reset clears it.
 */
package com.telrorix.compass.jni;

public class ScreenFilter extends NativeHandle {
	public ScreenFilter(float min_distance) {
		super();

		handle = CCJNI.cmps_screen_filter_alloc();
		CCJNI.cmps_screen_filter_init(handle, min_distance);
	}

	/**
	 * The returned value comes from the native filter and may differ from the heading passed in.
	 */
	public float pass(float heading) {
		return CCJNI.cmpss_screen_filter_pass(handle, heading);
	}

	@Override
	protected void release() {
		CCJNI.cmps_screen_filter_release(handle);
		CCJNI.cmps_screen_filter_free(handle);
	}

	public void reset() {
		CCJNI.cmpss_screen_filter_reset(handle);
	}

	public float getCurrent() {
		return CCJNI.cmpss_screen_filter_get_current(handle);
	}
}
