package com.telrorix.compass.jni;

/**
 * Owns one native object, where handle 0 means none or already released.
 */
public abstract class NativeHandle {
	protected long handle = 0;

	protected abstract void release();

	public long getHandle() {
		return handle;
	}

	/**
	 * release runs at most once, even if both close and finalize call this.
	 */
	public synchronized void close() {
		if (handle != 0) {
			release();
			handle = 0;
		}
	}

	@Override
	protected void finalize() {
		close();
	}
}
