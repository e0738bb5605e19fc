/*
 * Records recently played books in table_latest, one row per book id, through the shared
 * LogicFace.db helper, created from LogicFace.currentActivity when it is still null. addInfo
 * inserts a book only when isExist finds no row for its id, and updateNodeToDB then moves the
 * saved chapter index and time forward. getInfo returns every row as a LatestInfo, and the remove
 * overloads delete one book or pass no selection. Calls are serialised on a static lock private to
 * this class, and unlike FavDBHelper nothing here closes the database.
 */
package com.milelio.fenghuangting.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.bean.LatestInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近收听记录
 */
public class LatestDBHelper {

	/**
	 * Column id is the key that isExist, remove(String) and updateNodeToDB select on.
	 */
	private String BOOK_ID = "id";
	private String NAME = "name";
	private String NUMBER = "number";
	private String CURRENT_CHAPTER = "current_index";
	private String CURRENT_TIME = "current_time";

	private static Object synObj = new Object();

	public LatestDBHelper() {

	}

	public List<LatestInfo> getInfo() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			List<LatestInfo> data = new ArrayList<LatestInfo>();
			Cursor cursor = LogicFace.db.query("table_latest", null,
					null, null, null);
			if (cursor != null) {
				// An empty table yields an empty list, because the do-while only runs after
				// moveToFirst on a non-empty cursor.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						LatestInfo info = new LatestInfo();
						// Every column, including number, chapter index and time, is read as a
						// string and stored in LatestInfo as a string.
						info.book_id = cursor.getString((cursor
								.getColumnIndex(BOOK_ID)));
						info.name = cursor.getString(cursor
								.getColumnIndex(NAME));
						info.number = cursor.getString(cursor
								.getColumnIndex(NUMBER));
						info.chapter_index = cursor.getString(cursor
								.getColumnIndex(CURRENT_CHAPTER));
						info.current_time = cursor.getString(cursor
								.getColumnIndex(CURRENT_TIME));
						data.add(info);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return data;
		}
	}

	public void remove(String book_id) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			LogicFace.db.delete("table_latest",
					new String[] { BOOK_ID }, new String[] { book_id });
		}
	}

	public void remove() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			LogicFace.db.delete("table_latest", null, null);
		}
	}

	public void addInfo(LatestInfo info) {
		if (info == null) {
			return;
		}
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		// A book that is already stored is left untouched, so a second addInfo does not refresh
		// its chapter or time; updateNodeToDB does that.
		if (!isExist(info.book_id)) {
			synchronized (synObj) {
				ContentValues values = new ContentValues();
				values.put(BOOK_ID, info.book_id);
				values.put(NAME, info.name);
				values.put(NUMBER, info.number);
				values.put(CURRENT_CHAPTER, info.chapter_index);
				values.put(CURRENT_TIME, info.current_time);
				LogicFace.db.insert("table_latest", values);
			}
		}
	}

	/**
	 * This method creates LogicFace.db itself, so it can be called directly, unlike the isExist
	 * methods of the download and favourite helpers.
	 */
	public boolean isExist(String id) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		boolean isExist = false;
		synchronized (synObj) {
			Cursor cursor = LogicFace.db.query("table_latest",
					new String[] { BOOK_ID }, new String[] { id }, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					isExist = true;
				}
				cursor.close();
			}
			return isExist;
		}
	}

	public void updateNodeToDB(LatestInfo info) {
		if (info == null) {
			return;
		}
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			ContentValues values = new ContentValues();

			// Only the playback position columns are written, so name and number keep the values
			// stored by addInfo.
			values.put(CURRENT_CHAPTER, info.chapter_index);
			values.put(CURRENT_TIME, info.current_time);
			LogicFace.db.update("table_latest", values,
					new String[] { BOOK_ID }, new String[] { info.book_id });
		}

	}
}
