/*
 * Keeps one process-wide LRU map from string keys to bitmaps, created on the first getInstance
 * call; once the stored bytes pass the budget, the least recently used entries are dropped.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * One memory cache of bitmaps by key, sized to an eighth of the heap.
 */
public class BitmapsCache {

	private static BitmapsCache instance;
	private LruCache<String, Bitmap> memoryCache;

	private BitmapsCache() {
		// The budget and sizeOf are both in bytes: with a 64 MB heap limit the budget is 8 MB, and
		// a 1000 x 1000 ARGB_8888 bitmap has 4000 row bytes, so it costs 4,000,000.
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized BitmapsCache getInstance(Context context) {
		if (instance == null)
			instance = new BitmapsCache();
		return instance;
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key stays; a later add under that key is ignored until
		// the key is removed or evicted.
		if (getBitmapFromMemCache(key) == null)
			memoryCache.put(key, bitmap);
	}

	public void removeBitmapFromMemCache(String key) {
		memoryCache.remove(key);
	}

	public void removeAll() {
		memoryCache.evictAll();
	}
}
