/*
 * Holds a snapshot of router output for one timestamp. The constructor obtains a native state
 * handle from the router and copies every value into fields straight away, so the getters read
 * only Java fields. The state owns its Location2 and closes it together with the native state.
 */
package com.telrorix.compass.jni;

public class RouterState extends NativeHandle {
	private boolean locationKnown = false;
	/**
	 * Allocated for every snapshot, even when no location is known. It is only written by load
	 * when has_location is nonzero.
	 */
	private Location2 location = new Location2();
	private float azimuth = 0.0f;
	private boolean magnetic = false;
	private boolean fromGps = false;
	private float distance = 0.0f;
	private float direction = 0.0f;
	private float speed = 0.0f;

	public RouterState(Router router, long timestamp) {
		super();
		// If the router is already closed, handle 0 is passed here.
		handle = CCJNI.cmps_router_get_state(router.getHandle(), timestamp);

		load();
	}

	private void load() {
		locationKnown = CCJNI.cmps_router_state_has_location(handle) != 0;
		if (locationKnown) {
			// The native side copies the state's location into this object's own native record.
			CCJNI.cmps_router_state_get_location(handle, location.getHandle());
		}
		azimuth = CCJNI.cmps_router_state_get_azimuth(handle);
		magnetic = CCJNI.cmps_router_state_direction_is_magnetic(handle) != 0;
		fromGps = CCJNI.cmps_router_state_direction_from_gps(handle) != 0;
		direction = CCJNI.cmps_router_state_get_direction(handle);
		distance = CCJNI.cmps_router_state_get_distance(handle);
		speed = CCJNI.cmps_router_state_get_speed(handle);
	}

	@Override
	protected void release() {
		// The owned location is closed before the state handle is freed. Any Location2 obtained
		// from getLocation then has handle 0.
		location.close();
		CCJNI.cmps_router_state_free(handle);
	}

	public synchronized boolean isLocationKnown() {
		return locationKnown;
	}

	/**
	 * Returns the owned instance rather than a copy, so it is only valid until this state is
	 * closed.
	 */
	public final synchronized Location2 getLocation() {
		return location;
	}

	public synchronized float getAzimuth() {
		return azimuth;
	}

	public synchronized boolean isMagnetic() {
		return magnetic;
	}

	public synchronized boolean isFromGps() {
		return fromGps;
	}

	public synchronized float getDirection() {
		return direction;
	}

	public synchronized float getDistance() {
		return distance;
	}

	public synchronized float getSpeed() {
		return speed;
	}
}
