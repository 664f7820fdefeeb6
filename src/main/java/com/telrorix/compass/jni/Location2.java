/*
 * Owns a native location record. Latitude and longitude can be set and read back, while bearing
 * and speed are write-only. Router passes it in as a target or current position.
 */
package com.telrorix.compass.jni;

public class Location2 extends NativeHandle {
	public Location2() {
		super();
		handle = CCJNI.cmps_location_alloc();
		CCJNI.cmps_location_init(handle);
	}

	@Override
	protected void release() {
		CCJNI.cmps_location_release(handle);
		CCJNI.cmps_location_free(handle);
	}

	public void setLat(float lat) {
		CCJNI.cmpss_location_set_lat(handle, lat);
	}

	/**
	 * Reads the native value on every call, so it reflects the latest setLat.
	 */
	public float getLat() {
		return CCJNI.cmpss_location_get_lat(handle);
	}

	public void setLon(float lon) {
		CCJNI.cmpss_location_set_lon(handle, lon);
	}

	public float getLon() {
		return CCJNI.cmpss_location_get_lon(handle);
	}

	public void setBearing(float bearing) {
		CCJNI.cmpss_location_set_bearing(handle, bearing);
	}

	public void setSpeed(float speed) {
		CCJNI.cmpss_location_set_speed(handle, speed);
	}
}
