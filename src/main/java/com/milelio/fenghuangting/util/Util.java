/*
 * Static helpers used across screens. They check storage and record the SD path, show dialogs and
 * launch activities that can end the process, hide the keyboard, and convert between milliseconds
 * and mm:ss. They also map picture urls to local file names and back, build a download item for a
 * chapter, and check login and registration input, toasting the first problem found. Several of
 * them read LogicFace.currentActivity, so it must hold a live activity.
 */
package com.milelio.fenghuangting.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.bean.ChapterItem;
import com.milelio.fenghuangting.ui.bean.DownItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Util {

	/**
	 * A picture file's name is this prefix followed by its url, URL-encoded.
	 */
	private static final String IMG_PREFIX = "img_";

	/**
	 * True when external storage is mounted; then SD_PATH is set to it.
	 */
	public static boolean isExistSD() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// SD_PATH is set only as a side effect here, so FileHelper.makeDir and
			// createDownloadItem build correct paths only after this has returned true.
			FusionCode.SD_PATH = Environment.getExternalStorageDirectory().getPath();
			return true;
		}
		return false;
	}

	/**
	 * A dialog with the message resId whose only button ends the app.
	 */
	public static void confirmDialogKill(final Activity activity, int resId) {
		// The dialog is not cancelable, so Back cannot dismiss it; the only way out is OK, which
		// finishes the activity and then kills the process.
		new AlertDialog.Builder(activity).setMessage(resId).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).show();
	}

	public static void startActivity(Activity activity, Class<?> cls,
			HashMap<String, String> map) {
		startActivity(activity, cls, map, null);
	}

	/**
	 * Opens cls with the map's pairs as string extras, and the bundle's extras when given.
	 */
	public static void startActivity(Activity activity, Class<?> cls,
			HashMap<String, String> map, Bundle extras) {
		Intent intent = new Intent(activity, cls);
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				// Map pairs are added before the bundle, so a bundle key with the same name
				// overwrites the map's value.
				intent.putExtra(e.getKey(), e.getValue());
			}
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		activity.startActivity(intent);
	}

	public static void startBrowser(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the url (the update download) in the browser and leaves the app.
	 */
	public static void startBrowserByExit(Activity activity, String url) {
		// The browser intent is sent before the activity finishes and the process is killed.
		startBrowser(activity, url);
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void hidekeyboard() {
		Activity activity = LogicFace.currentActivity;
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	/**
	 * Milliseconds as "mm:ss", e.g. 83000 gives "01:23".
	 */
	public static String longTimeToString(long ms) {
		// Seconds are truncated and minutes are not capped: 83999 ms gives "01:23", and 3600000 ms
		// gives "60:00".
		long s = ms / 1000;
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	/**
	 * "mm:ss" back to milliseconds, e.g. "01:23" gives 83000.
	 */
	public static long stringToLong(String time) {
		// Only the first two fields are read: "1:23:45" gives 83000. Text with no colon throws
		// ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		String[] parts = time.trim().split(":");
		return (Long.parseLong(parts[0].trim()) * 60 + Long.parseLong(parts[1].trim())) * 1000;
	}

	/**
	 * The name the picture at url is saved under in the files dir; null for a null url.
	 */
	public static String getImgFileName(String url) {
		if (url == null) {
			return null;
		}
		try {
			return IMG_PREFIX + URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * The url a picture file was saved from; "" for a file that is no picture.
	 */
	public static String getImgUrlName(String fileName) {
		if (!fileName.startsWith(IMG_PREFIX)) {
			return "";
		}
		try {
			return URLDecoder.decode(fileName.substring(IMG_PREFIX.length()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static boolean hasPic(String fileName) {
		// Looks in the current activity's private files dir. A null name, which getImgFileName
		// returns for a null url, counts as no picture.
		return fileName != null
				&& new File(LogicFace.currentActivity.getFilesDir(), fileName).exists();
	}

	public static DownItem createDownloadItem(Handler handler, ChapterItem chapter) {
		DownItem item = new DownItem();
		item.chapter_id = chapter.id;
		item.chapter_Name = chapter.name;
		item.bookId = chapter.b_id;
		item.bookName = chapter.b_name;
		item.chapter_number = chapter.total;
		item.url = chapter.url;
		// One file per chapter id under the download folder, so SD_PATH must be set first;
		// DownloadManagerTest builds the same path in file().
		item.downPath = FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH + chapter.id;
		item.msgHandler = handler;
		return item;
	}

	public static boolean checkLogin(String name, String pwd) {
		// Only an empty string counts as missing, so whitespace passes and null throws. The name
		// is checked before the password, so only the first problem is toasted.
		if (name.equals("")) {
			ToastUtil.showShotToast(R.string.name_empty);
			return false;
		}
		if (pwd.equals("")) {
			ToastUtil.showShotToast(R.string.pwd_empty);
			return false;
		}
		return true;
	}

	public static boolean checkRegist(String email, String pwd) {
		if (email.equals("")) {
			ToastUtil.showShotToast(R.string.email_empty);
			return false;
		}
		// The format check runs after the emptiness check, so an empty email gets email_empty
		// rather than email_error.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			ToastUtil.showShotToast(R.string.email_error);
			return false;
		}
		if (pwd.equals("")) {
			ToastUtil.showShotToast(R.string.pwd_empty);
			return false;
		}
		return true;
	}
}
