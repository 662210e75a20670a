package com.elravik.framework;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {
	/** The bitmap as JPEG bytes, small enough for a thumbnail; the bitmap is recycled when asked. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The quality is 90 of 100, and JPEG keeps no alpha channel.
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// Compression must come first, because a recycled bitmap's pixels can no longer be read.
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
