/*
 * Minimal skin: uses the minimal background and arrow images, scaled to a square like the default
 * skin, and supplies no dial.
 */
package com.telrorix.compass.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.telrorix.compass.R;

public class MinimalSkin extends Skin {
	Context context;

	public MinimalSkin(Context context) {
		this.context = context;
	}

	@Override
	public BitmapDrawable getBackground(int width, int height) {
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_bg_gps_minimal);
		return DrawableScaler.createScaledDrawable(context.getResources(), src, width, height);
	}

	@Override
	public BitmapDrawable getArrow(int width, int height) {
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_arrow_minimal);
		return DrawableScaler.createScaledDrawable(context.getResources(), src, width, height);
	}

	@Override
	public BitmapDrawable getDial(int width, int height) {
		// Callers get null here, just as they do when decoding an image fails elsewhere.
		return null;
	}

	@Override
	public BitmapDrawable getPointer(int width, int height) {
		// Reuses the minimal arrow image for the pointer.
		return getArrow(width, height);
	}
}
