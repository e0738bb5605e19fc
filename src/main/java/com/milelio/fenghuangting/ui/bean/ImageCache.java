/*
 * Keeps bitmaps in memory keyed by url in a plain HashMap that never evicts, so every stored
 * bitmap stays referenced.
 */
package com.milelio.fenghuangting.ui.bean;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Bitmaps by url. ImageManager holds the lock around every call.
 */
public class ImageCache {
	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	public boolean isCached(String url) {
		// A url stored with a null bitmap counts as not cached, the same as an unknown url.
		return images.get(url) != null;
	}

	public Bitmap get(String url) {
		return images.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		images.put(url, bitmap);
	}
}
