/*
 * Returns MinimalSkin for the type "minimal" and DefaultSkin for any other type; a null type
 * throws NullPointerException.
 */
package com.telrorix.compass.skin;

import android.content.Context;

public class SkinFactory {
	public static Skin create(Context context, String type) {
		Skin skin;

		if (type.equals("minimal")) {
			skin = new MinimalSkin(context);
		} else {
			skin = new DefaultSkin(context);
		}

		return skin;
	}
}
