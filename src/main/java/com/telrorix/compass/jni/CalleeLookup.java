/*
 * Owns a native call-lookup object, which is created and initialised on construction and released
 * then freed on close. pushCall forwards one call record and reports true only when the native
 * side returns 0.
 */
package com.telrorix.compass.jni;

public class CalleeLookup extends NativeHandle {
	public CalleeLookup() {
		super();
		handle = CCJNI.cmps_callee_lookup_alloc();
		CCJNI.cmps_callee_lookup_init(handle);
	}

	@Override
	protected void release() {
		CCJNI.cmps_callee_lookup_release(handle);
		CCJNI.cmps_callee_lookup_free(handle);
	}

	public boolean pushCall(String number, String name, long date, long duration) {
		int result = CCJNI.cmpss_callee_lookup_push_call(handle, number, name, date, duration);

		return result == 0;
	}
}
