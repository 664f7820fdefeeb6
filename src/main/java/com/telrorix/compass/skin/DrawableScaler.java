/*
 * Scales a bitmap to a square whose side is the smaller requested dimension, without filtering.
 * For example, 480 by 800 gives a 480 by 480 bitmap. A null source gives null.
 */
package com.telrorix.compass.skin;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class DrawableScaler {
	public static BitmapDrawable createScaledDrawable(Resources res, Bitmap source, int src_width, int src_height) {
		BitmapDrawable out;

		if (source == null) {
			out = null;
		} else {
			int dim = Math.min(src_width, src_height);

			Bitmap scaled_bitmap = Bitmap.createScaledBitmap(source, dim, dim, false);
			out = new BitmapDrawable(res, scaled_bitmap);
		}

		return out;
	}
}
