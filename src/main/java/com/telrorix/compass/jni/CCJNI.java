/*
 * Declares the native entry points of the "compass" library, grouped by the object each works on:
 * router, router state, bookmark, location, call lookup, distress, dynamo, screen filter, and
 * stateless math helpers. Native objects are passed as long handles, and the wrappers use 0 for
 * none. Every object wrapper calls alloc then init when it is built, and release then free when it
 * closes. Int results are read as flags where nonzero means true.
 */
package com.telrorix.compass.jni;

public class CCJNI {
	/**
	 * These router updates take the router handle first. The target and location handles may be 0,
	 * because Router passes 0 for a null argument.
	 */
	public static native void cmpss_router_update_mag_heading(long handle, float heading);
	public static native void cmpss_router_set_target(long router_handle, long target_handle);
	public static native void cmpss_router_update_location(long router_handle, long location_handle, long time);

	public static native long cmps_router_alloc();
	public static native void cmps_router_init(long handle);
	public static native void cmps_router_release(long handle);
	public static native void cmps_router_free(long handle);

	/**
	 * Returns a new state handle. RouterState owns it and later passes it to
	 * cmps_router_state_free.
	 */
	public static native long cmps_router_get_state(long router_handle, long now);

	public static native int cmps_router_state_has_location(long state_handle);
	/**
	 * Writes into a location handle supplied by the caller. RouterState passes the handle of its
	 * own Location2.
	 */
	public static native void cmps_router_state_get_location(long state_handle, long location_handle);
	public static native int cmps_router_state_direction_is_magnetic(long state_handle);
	public static native int cmps_router_state_direction_from_gps(long state_handle);
	public static native float cmps_router_state_get_azimuth(long state_handle);
	public static native float cmps_router_state_get_direction(long state_handle);
	public static native float cmps_router_state_get_distance(long state_handle);
	public static native float cmps_router_state_get_speed(long state_handle);

	public static native void cmps_router_state_free(long handle);

	/**
	 * A result of 0 means the string could not be parsed, and Bookmark.unmarshall turns that into
	 * null.
	 */
	public static native long cmps_hrt_unmarshall(String src);
	public static native void cmps_hrt_bookmark_free(long bookmark_handle);
	public static native String cmps_hrt_bookmark_get_title(long bookmark_handle);
	public static native float cmps_hrt_bookmark_get_lat(long bookmark_handle);
	public static native float cmps_hrt_bookmark_get_lon(long bookmark_handle);
	public static native String cmps_hrt_marshall(String title, float lat, float lon);

	/**
	 * The location getters and setters act on live native storage; nothing is cached on the Java
	 * side.
	 */
	public static native long cmps_location_alloc();
	public static native void cmps_location_init(long handle);
	public static native void cmps_location_release(long handle);
	public static native void cmps_location_free(long handle);
	public static native void cmpss_location_set_lat(long location_handle, float lat);
	public static native float cmpss_location_get_lat(long location_handle);
	public static native void cmpss_location_set_lon(long location_handle, float lon);
	public static native float cmpss_location_get_lon(long location_handle);
	public static native void cmpss_location_set_bearing(long location_handle, float bearing);
	public static native void cmpss_location_set_speed(long location_handle, float speed);

	public static native long cmps_callee_lookup_alloc();
	public static native void cmps_callee_lookup_init(long handle);
	public static native void cmps_callee_lookup_release(long handle);
	public static native void cmps_callee_lookup_free(long handle);
	/**
	 * CalleeLookup treats a return of 0 as success and any other value as failure.
	 */
	public static native int cmpss_callee_lookup_push_call(long handle_lookup, String number, String name, long date, long duration);

	public static native long cmps_distress_alloc();
	public static native void cmps_distress_init(long handle);
	public static native void cmps_distress_release(long handle);
	public static native void cmps_distress_free(long handle);
	/**
	 * held is passed as 1 or 0, and now is the caller's timestamp for time-based decisions.
	 */
	public static native void cmpss_distress_update_alert_button(long handle_distress, int held, long now);
	public static native void cmpss_distress_update_acceleration(long handle_distress, float x, float y, float z, long now);
	/**
	 * armed and panic are also queried with a timestamp and return nonzero for true.
	 */
	public static native int cmpss_distress_armed(long handle_distress, long now);
	public static native void cmpss_distress_reset(long handle_distress);
	public static native int cmpss_distress_panic(long handle_distress, long now);

	public static native long cmps_dynamo_alloc();
	public static native void cmps_dynamo_init(long handle_dynamo);
	public static native void cmps_dynamo_release(long handle_dynamo);
	public static native void cmps_dynamo_free(long handle_dynamo);
	/**
	 * handle_lookup is 0 when Dynamo.getNumber receives a null lookup.
	 */
	public static native String cmpss_dynamo_get_number(long handle_dynamo, String number, long handle_lookup);
	public static native void cmpss_dynamo_reset(long handle_dynamo);
	public static native void cmpss_dynamo_next(long handle_dynamo);

	public static native long cmps_screen_filter_alloc();
	/**
	 * Unlike the other init calls, this one also takes a min_distance value from ScreenFilter's
	 * constructor.
	 */
	public static native void cmps_screen_filter_init(long handle, float min_distance);
	public static native void cmps_screen_filter_release(long handle);
	public static native void cmps_screen_filter_free(long handle);
	public static native float cmpss_screen_filter_pass(long handle, float rotation);
	public static native void cmpss_screen_filter_reset(long handle);
	public static native float cmpss_screen_filter_get_current(long handle);

	/**
	 * The helpers from here on need no handle; CompassMath wraps them.
	 */
	public static native float cmps_sanitize_lat(float lat);
	public static native float cmps_sanitize_lon(float lon);
	public static native float cmps_azimuth_to_direction(float azimuth, int declination);
	public static native float cmps_magnetic_field_sqr_strength(float x, float y, float z);
	/**
	 * Returns nonzero when the squared strength counts as valid.
	 */
	public static native int cmps_sqr_magnetic_field_valid(float strength);

	static {
		// Runs when the class is first initialised, before any native call. If the library cannot
		// be loaded, an UnsatisfiedLinkError is thrown at that point.
		System.loadLibrary("compass");
	}

}
