/*
 * Default skin: loads the GPS background, arrow and dial images from app resources and scales each
 * one to a square that fits the requested size. The pointer reuses the arrow image.
 */
package com.telrorix.compass.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.telrorix.compass.R;

public class DefaultSkin extends Skin {
	Context context;

	public DefaultSkin(Context context) {
		this.context = context;
	}

	@Override
	public BitmapDrawable getBackground(int width, int height) {
		// Decodes the resource again on every call, with no caching. A null decode result gives a
		// null drawable from DrawableScaler.
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_bg_gps);
		return DrawableScaler.createScaledDrawable(context.getResources(), src, width, height);
	}

	@Override
	public BitmapDrawable getArrow(int width, int height) {
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_arrow);
		return DrawableScaler.createScaledDrawable(context.getResources(), src, width, height);
	}

	@Override
	public BitmapDrawable getDial(int width, int height) {
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_bg);
		return DrawableScaler.createScaledDrawable(context.getResources(), src, width, height);
	}

	@Override
	public BitmapDrawable getPointer(int width, int height) {
		// Delegates to getArrow, so the pointer and the arrow are separate drawables built from
		// the same image.
		return getArrow(width, height);
	}
}
