package com.quaritec.uInfinity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps. Each call gives a new Bitmap, which the caller recycles.
 */
public class BitmapHelper {

	/**
	 * @return the bitmap of a drawable resource, or null when it is not a bitmap file
	 */
	public static Bitmap decodeFromRes(Context context, int drawableResId) {
		return BitmapFactory.decodeResource(context.getResources(), drawableResId);
	}

	/**
	 * @return the bitmap of an image file, or null when the file is missing or not an image
	 */
	public static Bitmap decodeFromFile(Context context, String filePath) {
		return BitmapFactory.decodeFile(filePath);
	}
}
