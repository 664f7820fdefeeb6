/*
 * Wraps a native bookmark parsed from a marshalled string. unmarshall returns null when the input
 * is null or the native parser gives handle 0. Otherwise the constructor copies the title and
 * coordinates into fields once, so the getters never read native memory.
 */
package com.telrorix.compass.jni;

public class Bookmark extends NativeHandle {
	private String title = null;
	private float latitude = 0.0f;
	private float longitude = 0.0f;

	private Bookmark(long handle) {
		super();
		this.handle = handle;
		// Runs while the new handle is valid. After close sets the handle to 0, the cached title
		// and coordinates stay readable.
		load();
	}

	public static Bookmark unmarshall(String src) {
		Bookmark out = null;

		if (src != null) {
			long bookmark_handle = CCJNI.cmps_hrt_unmarshall(src);
			if (bookmark_handle != 0) {
				out = new Bookmark(bookmark_handle);
			}
		}

		return out;
	}

	private void load() {
		title = CCJNI.cmps_hrt_bookmark_get_title(handle);
		latitude = CCJNI.cmps_hrt_bookmark_get_lat(handle);
		longitude = CCJNI.cmps_hrt_bookmark_get_lon(handle);
	}

	@Override
	protected void release() {
		CCJNI.cmps_hrt_bookmark_free(handle);
	}

	public synchronized String getTitle() {
		return title;
	}

	public synchronized float getLatitude() {
		return latitude;
	}

	public synchronized float getLongitude() {
		return longitude;
	}
}
