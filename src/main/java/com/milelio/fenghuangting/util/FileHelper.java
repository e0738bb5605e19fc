/*
 * Static helpers for files under the download folder: create the folder, empty a folder
 * recursively, delete one file and read a file's size. The boolean results of mkdirs and delete
 * are ignored, so failures pass silently.
 */
package com.milelio.fenghuangting.util;

import com.milelio.fenghuangting.logic.FusionCode;

import java.io.File;

/**
 * Files of the download folder on the SD card.
 */
public class FileHelper {

	/**
	 * Creates the download folder SD_PATH + DOWNLOAD_PATH.
	 */
	public static void makeDir() {
		new File(FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH).mkdirs();
	}

	/**
	 * Deletes everything inside the folder, keeping the folder.
	 */
	public static void delAllFile(String path) {
		File[] files = new File(path).listFiles();
		// listFiles returns null when the path is not a readable directory; then nothing is
		// deleted.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// A subfolder is emptied first because File.delete fails on a directory that still
				// has entries.
				delAllFile(f.getPath());
			}
			f.delete();
		}
	}

	public static void deleteDownloadFile(String path) {
		new File(path).delete();
	}

	/**
	 * The size of the file, 0 when there is none.
	 */
	public static long getLocalFileSize(String path) {
		return new File(path).length();
	}
}
