package com.dy.imsa.msl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Process-wide memory cache of decoded bitmaps, keyed by path or message id.
 */
public class ImageLoader {
	private static ImageLoader instance;

	private LruCache<String, BitmapData> cache;

	private ImageLoader() {
		int size = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, BitmapData>(size) {
			@Override
			protected int sizeOf(String key, BitmapData bd) {
				Bitmap b = bd.getBitmap();
				return b == null ? 1 : b.getByteCount();
			}
		};
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public BitmapData getBitmapFromMemoryCache(String key) {
		if (key == null) {
			return null;
		}
		return cache.get(key);
	}

	public void addBitmapToMemoryCache(String key, BitmapData bd) {
		if (key != null && bd != null) {
			cache.put(key, bd);
		}
	}

	/**
	 * Decodes the file scaled down by a power of two so it is not much larger than the given size;
	 * null when the file cannot be decoded.
	 */
	public static BitmapData decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		BitmapData bd = new BitmapData();
		bd.setBitmap(bitmap);
		return bd;
	}

	public static class BitmapData {
		private Bitmap bitmap;

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public int getWidth() {
			return bitmap == null ? 0 : bitmap.getWidth();
		}

		public int getHeight() {
			return bitmap == null ? 0 : bitmap.getHeight();
		}
	}
}
