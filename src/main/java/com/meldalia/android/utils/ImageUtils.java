/*
 * Reads image files with BitmapFactory, reading only their bounds first wherever a size must be
 * chosen, then decodes, scales or joins them into new bitmaps; the helpers that build a new bitmap
 * recycle the ones they decoded on the way.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;

/**
 * Decoding, scaling and joining of page images.
 */
public class ImageUtils {

	private static BitmapFactory.Options readBounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
		// outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options;
	}

	/**
	 * Decodes the file at a power-of-two sample size that still gives at least width x height.
	 */
	public static Bitmap loadItemFromFile(File file, int width, int height) {
		BitmapFactory.Options bounds = readBounds(file);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// The sample size doubles while the next halving still meets both targets: a 2000 x 1500
		// file asked for 400 x 300 goes from 1 to 2 to 4 and stops because 2000 / 8 is 250, so it
		// decodes at 500 x 375.
		while (bounds.outWidth / (options.inSampleSize * 2) >= width
				&& bounds.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static Bitmap loadFromFile(File file, Context context) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Scales the image to the given width, keeping its aspect.
	 */
	public static Bitmap scaleImage(File file, int width) {
		BitmapFactory.Options bounds = readBounds(file);
		// Integer arithmetic: a 1200 x 1600 image at width 300 gets 1600 * 300 / 1200 = 400; the
		// floor of 1 keeps very wide images from a zero height.
		int height = Math.max(1, bounds.outHeight * width / bounds.outWidth);
		Bitmap decoded = loadItemFromFile(file, width, height);
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
		// createScaledBitmap can hand back its input when the size already matches, so only a
		// distinct intermediate is recycled.
		if (scaled != decoded)
			decoded.recycle();
		return scaled;
	}

	/**
	 * Puts two pages side by side; with no second page the first stands alone.
	 */
	public static Bitmap mergeImages(File first, File second) {
		Bitmap left = BitmapFactory.decodeFile(first.getAbsolutePath());
		Bitmap right = second != null && second.exists() ? BitmapFactory.decodeFile(second.getAbsolutePath()) : null;
		int width = left.getWidth() + (right != null ? right.getWidth() : 0);
		int height = Math.max(left.getHeight(), right != null ? right.getHeight() : 0);
		Bitmap merged = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(merged);
		canvas.drawBitmap(left, 0, 0, null);
		left.recycle();
		if (right != null) {
			// The right page starts where the left one ends, at x equal to the left width; when
			// the heights differ, the shorter page's column stays transparent below it.
			canvas.drawBitmap(right, width - right.getWidth(), 0, null);
			right.recycle();
		}
		return merged;
	}

	/**
	 * Whether the decoded image, times factor, fits in the memory the heap has left.
	 */
	public static boolean checkBitmapFitsInMemory(File file, int factor) {
		BitmapFactory.Options bounds = readBounds(file);
		// Four bytes a pixel, as in ARGB_8888; the long cast keeps large pages from overflowing
		// int, and the room left is the heap limit less the memory now in use.
		long needed = (long) bounds.outWidth * bounds.outHeight * 4 * factor;
		Runtime runtime = Runtime.getRuntime();
		return needed < runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}
}
