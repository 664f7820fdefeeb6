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

	/**
	 * Returns true only when the native push reports 0.
	 */
	public boolean pushCall(String uuid, String callee, long start, long end) {
		int result = CCJNI.cmpss_callee_lookup_push_call(handle, uuid, callee, start, end);

		return result == 0;
	}
}
