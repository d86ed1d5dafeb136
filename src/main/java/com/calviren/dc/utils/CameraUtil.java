/*
 * Decodes a local image at reduced size in two passes. A bounds-only decode reads the dimensions,
 * then a power-of-two inSampleSize shrinks the real decode.
 */
package com.calviren.dc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class CameraUtil {

	private static final int MAX_SIZE = 800;// 长边最大像素

	/**
	 * 按长边不超过MAX_SIZE缩小解码本地图片，文件不存在或无法解码时返回null
	 */
	public static Bitmap fitSizeImg(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;// 仅查询图片大小
		BitmapFactory.decodeFile(path, options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		// A failed bounds decode leaves the sizes non-positive, so a file that is not an image
		// returns null here.
		if (longSide <= 0) {
			return null;
		}
		int scale = 1;
		// Doubles until the long side fits. E.g. 3000 px: 3000/2 = 1500 and 3000/4 = 750 ≤ 800, so
		// scale is 4 and the result is about 750 px.
		while (longSide / scale > MAX_SIZE) {
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

}
