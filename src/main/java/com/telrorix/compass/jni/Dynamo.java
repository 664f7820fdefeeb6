/*
 * Owns a native dynamo object. getNumber maps a number using an optional CalleeLookup, and reset
 * and next change native state between calls.
 */
package com.telrorix.compass.jni;

public class Dynamo extends NativeHandle {
	public Dynamo() {
		super();
		handle = CCJNI.cmps_dynamo_alloc();
		CCJNI.cmps_dynamo_init(handle);
	}

	public String getNumber(String number, CalleeLookup lookup) {
		// A null lookup is sent as handle 0, and so is a lookup that has already been closed.
		long lookup_handle = lookup == null ? 0 : lookup.getHandle();
		return CCJNI.cmpss_dynamo_get_number(handle, number, lookup_handle);
	}

	@Override
	protected void release() {
		CCJNI.cmps_dynamo_release(handle);
		CCJNI.cmps_dynamo_free(handle);
	}

	public void reset() {
		CCJNI.cmpss_dynamo_reset(handle);
	}

	public void next() {
		CCJNI.cmpss_dynamo_next(handle);
	}
}
