/*
 * Defines four drawable getters that take the target width and height; the subclasses shown can
 * return null from them.
 */
package com.telrorix.compass.skin;

import android.graphics.drawable.BitmapDrawable;

public abstract class Skin {
	public abstract BitmapDrawable getBackground(int width, int height);

	public abstract BitmapDrawable getArrow(int width, int height);

	public abstract BitmapDrawable getDial(int width, int height);

	public abstract BitmapDrawable getPointer(int width, int height);
}
