/*
 * Owns a native router. Callers push the magnetic heading, the target and timestamped locations,
 * then take a RouterState snapshot for a given time.
 */
package com.telrorix.compass.jni;

public class Router extends NativeHandle {
	public Router() {
		super();
		handle = CCJNI.cmps_router_alloc();
		CCJNI.cmps_router_init(handle);
	}

	/**
	 * Each call builds a new RouterState that holds native memory until it is closed or finalized.
	 */
	public final RouterState getState(long now) {
		return new RouterState(this, now);
	}

	@Override
	protected void release() {
		CCJNI.cmps_router_release(handle);
		CCJNI.cmps_router_free(handle);
	}

	public void updateMagHeading(float azimuth) {
		CCJNI.cmpss_router_update_mag_heading(handle, azimuth);
	}

	public void setTarget(Location2 target) {
		// A null target is sent as handle 0, which lets the target be cleared.
		long handle_target = target == null ? 0 : target.getHandle();
		CCJNI.cmpss_router_set_target(handle, handle_target);
	}

	public void updateLocation(Location2 location, long now) {
		long handle_location = location == null ? 0 : location.getHandle();
		CCJNI.cmpss_router_update_location(handle, handle_location, now);
	}
}
