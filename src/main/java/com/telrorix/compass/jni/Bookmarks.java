package com.telrorix.compass.jni;

public class Bookmarks {
	/**
	 * Open a {@link Bookmark} from its marshalled representation.
	 *
	 * @param src the marshalled representation.
	 * @return a {@link Bookmark} based on the source, or null if the source is null or cannot be parsed.
	 */
	public final static Bookmark openBookmark(String src) {
		// The returned Bookmark holds native memory, and the caller should close it when done.
		return Bookmark.unmarshall(src);
	}

	/**
	 * Marshall bookmark data and return the marshalled representation.
	 *
	 * @param title the bookmark's title.
	 * @param lat the bookmark's latitude.
	 * @param lon the bookmark's longitude.
	 * @return the marshalled representation of the bookmark.
	 */
	public static String marshall(String title, float lat, float lon) {
		// The title, lat and lon are passed to native code as given.
		return CCJNI.cmps_hrt_marshall(title, lat, lon);
	}
}
