package com.dy.prta.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images scaled down to about the size they are shown at.
 */
public class BitmapCompressTools {

	/** Decodes the image at uri with the largest power-of-two sample size that keeps it at least reqWidth x reqHeight. */
	public static Bitmap decodeSampledBitmapFromUri(ContentResolver cr, Uri uri, int reqWidth, int reqHeight)
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream in = cr.openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, options);
		}
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		try (InputStream in = cr.openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}
}
