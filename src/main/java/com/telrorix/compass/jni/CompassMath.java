package com.telrorix.compass.jni;

public class CompassMath {
	/**
	 * Sanitize a possible latitude.
	 *
	 * @param lat the possible latitude to sanitize.
	 * @return the sanitized latitude.
	 */
	public static float sanitizeLat(float lat) {
		return CCJNI.cmps_sanitize_lat(lat);
	}

	/**
	 * Convert azimuth to a compass direction.
	 *
	 * @param azimuth the current azimuth.
	 * @param declination the current magnetic declination.
	 * @return the compass direction.
	 */
	public static float azimuthToDirection(float azimuth, int declination) {
		// Declination is an int, so any fraction must be dropped by the caller.
		return CCJNI.cmps_azimuth_to_direction(azimuth, declination);
	}

	/**
	 * Compute the squared magnetic field strength based on 3-axis input.
	 *
	 * @param values an array whose first three elements are the axis values.
	 * @return the computed squared magnetic field strength.
	 */
	public static float magneticFieldStrength(float[] values) {
		// Only the first three elements are read, and shorter arrays throw. The result is squared,
		// so pass it to isMagneticFieldValid rather than comparing it with raw strengths.
		return CCJNI.cmps_magnetic_field_sqr_strength(values[0], values[1], values[2]);
	}

	/**
	 * Sanitize a possible longitude.
	 *
	 * @param lon the possible longitude to sanitize.
	 * @return the sanitized longitude.
	 */
	public static float sanitizeLon(float lon) {
		return CCJNI.cmps_sanitize_lon(lon);
	}

	/**
	 * Determine if the magnetic field strength is valid
	 *
	 * @param sqr_strength a sqr of the strength of the magnetic field
	 * @return true if the magnetic field is valid, false if not
	 */
	public static boolean isMagneticFieldValid(float sqr_strength) {
		// Expects the squared value from magneticFieldStrength. A nonzero native result means
		// valid.
		return CCJNI.cmps_sqr_magnetic_field_valid(sqr_strength) != 0;
	}
}
