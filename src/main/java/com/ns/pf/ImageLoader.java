/*
 * Puts a picture file into a grid tile. DisplayImage first records which path the view now stands
 * for, then answers from the held bitmaps when it can; otherwise it shows the stub and starts one
 * thread per call to decode. The decode thread stores the bitmap and posts back to the UI thread,
 * which sets it only if the view still maps to the same path. clearCache drops the held bitmaps,
 * while views keep what they already show.
 */
package com.ns.pf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows grid tiles: a bitmap already held for a path at once, otherwise the stub while the file is
 * decoded off the main thread, scaled down toward the tile width.
 */
public class ImageLoader {

	/**
	 * Keyed by file path and shared by the UI thread and the decode threads, hence synchronized;
	 * entries leave only through clearCache.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * The path each view stands for now; GridView recycles rows, so a late decode is dropped when
	 * its view has moved on.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String path, final Activity activity, final ImageView imageView) {
		// Recorded before the cache check, so a cache hit also overrides a decode still pending
		// for the view's previous path.
		imageViews.put(imageView, path);
		Bitmap bitmap = cache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.stub);
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bmp = decodeFile(path);
				// A failed decode leaves the stub and caches nothing, so the next call for that
				// path tries again.
				if (bmp == null) {
					return;
				}
				cache.put(path, bmp);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (path.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Halves while both sides stay at least the tile width; null when the file does not decode.
	 */
	private Bitmap decodeFile(String path) {
		try {
			BitmapFactory.Options option = new BitmapFactory.Options();
			// First pass reads only the size into outWidth and outHeight, without allocating
			// pixels.
			option.inJustDecodeBounds = true;
			InputStream in = new FileInputStream(path);
			BitmapFactory.decodeStream(in, null, option);
			in.close();
			int scale = 1;
			// Example, if PI_WIDTH were 150 and the file 1600x1200: 800x600, 400x300 and 200x150
			// all pass, so scale ends at 8; 100x75 fails. The tile then gets a 200x150 bitmap.
			while (option.outWidth / (scale * 2) >= PF.PI_WIDTH && option.outHeight / (scale * 2) >= PF.PI_WIDTH) {
				scale *= 2;
			}
			BitmapFactory.Options option2 = new BitmapFactory.Options();
			option2.inSampleSize = scale;
			in = new FileInputStream(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, option2);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	public void clearCache() {
		cache.clear();
	}
}
