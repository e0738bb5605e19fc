/*
 * Keeps decoded images in memory in an ImageCache keyed by URL, loading them on demand from the
 * app's private file directory. init preloads every stored file. getBitmap and addBitmap share one
 * static lock, so cache reads and writes are serialized.
 */
package com.milelio.fenghuangting.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milelio.fenghuangting.ui.bean.ImageCache;
import com.milelio.fenghuangting.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageManager {
	private static ImageManager instance;
	/**
	 * A zero-length array used only as a monitor. addBitmap takes this same lock again inside
	 * getBitmap, which Java's reentrant monitors allow.
	 */
	private static byte[] lock = new byte[0];

	private ImageManager() {
	}

	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	public void init(){
		// Needs LogicFace.currentActivity to be set before it runs.
		File f = LogicFace.currentActivity.getFilesDir();
		String[] file_names = f.list();
		int len=file_names.length;
		FileInputStream fis;
		for (int i=0;i<len;i++) {
			try {
				fis = LogicFace.currentActivity.openFileInput(file_names[i]);
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				// Files whose name maps to an empty image name are decoded but not cached.
				if(!(Util.getImgUrlName(file_names[i]).equals(""))){
					ImageManager.getInstance().addBitmap(Util.getImgUrlName(file_names[i]), bitmap);	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		
	}
	
	
	private ImageCache imageCache = new ImageCache();

	public Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		synchronized (lock) {
			if (imageCache.isCached(url)) {
				bitmap = imageCache.get(url);
			} else {
				// On a cache miss the URL is mapped to a local file name. Returns null when there
				// is no name or the file cannot be read.
				String name = Util.getImgFileName(url);
					if (name != null)
						try {
							FileInputStream fis =LogicFace.currentActivity.openFileInput(name);
							bitmap = BitmapFactory.decodeStream(fis);
							fis.close();
							addBitmap(url, bitmap);
						} catch (IOException e) {
						}
			}
			return bitmap;
		}
	}

	public void addBitmap(String url, Bitmap map) {
		synchronized (lock) {
			this.imageCache.put(url, map);
		}
	}
}
