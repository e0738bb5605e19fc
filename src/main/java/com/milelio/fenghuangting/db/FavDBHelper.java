/*
 * Keeps favourite chapters in table_fav through the shared LogicFace.db helper, creating it from
 * LogicFace.currentActivity when it is null. Rows are keyed by chapterId. addInfo inserts only
 * when isExist reports no match, getInfo and getIds read all rows, and the remove overloads delete
 * one row or pass no selection. Every method except the constructor and closeDB calls closeDB
 * (getInfo and getIds only when a cursor came back), so LogicFace.db stays assigned but is closed
 * between calls. Database work is serialised by one static lock.
 */
package com.milelio.fenghuangting.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.bean.FavInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 收藏记录
 */
public class FavDBHelper {

	private String CHAPTER_ID = "chapterId";
	private String CHAPTER_NAME = "chapterName";
	private String BOOK_ID = "bookId";
	private String BOOK_NAME = "bookName";
	private String PRICE = "price";
	private String URL = "url";
	
	private static Object synObj = new Object();

	public FavDBHelper() {

	}

	/**
	 * Closes the database behind LogicFace.db without setting the field to null. Because the field
	 * stays set, the null checks in the other methods do not create a new helper afterwards.
	 */
	public static void closeDB(){
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}
	
	public List<FavInfo> getInfo() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			List<FavInfo> data = new ArrayList<FavInfo>();
			Cursor cursor = LogicFace.db.query("table_fav", null, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						FavInfo info = new FavInfo();
						info.chapter_id = cursor.getString(cursor
								.getColumnIndex(CHAPTER_ID));
						info.chapter_name = cursor.getString(cursor
								.getColumnIndex(CHAPTER_NAME));
						info.book_id = cursor.getString(cursor
								.getColumnIndex(BOOK_ID));
						info.book_name = cursor.getString(cursor
								.getColumnIndex(BOOK_NAME));
						info.price = cursor.getString(cursor
								.getColumnIndex(PRICE));
						info.url =cursor.getString(cursor.getColumnIndex(URL)); 
						data.add(info);
					} while (cursor.moveToNext());
				}
				// closeDB runs only inside this branch, so when the query returns a null cursor
				// the database is not closed here.
				cursor.close();
				closeDB();
			}
			return data;
		}
	}

	/**
	 * Queries every column but keeps only chapterId, returning the ids in table order with no
	 * de-duplication.
	 */
	public Vector<String> getIds() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			Vector<String> data = new Vector<String>();
			Cursor cursor = LogicFace.db.query("table_fav", null, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String chapter_id = cursor.getString(cursor
								.getColumnIndex(CHAPTER_ID));
						data.add(chapter_id);
					} while (cursor.moveToNext());
				}
				cursor.close();
				closeDB();
			}
			return data;
		}
	}

	public void remove(String chapter_id) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			LogicFace.db.delete("table_fav", new String[] { CHAPTER_ID },
					new String[] { chapter_id });
		}
		closeDB();
	}

	/**
	 * Passes null column and value arrays, unlike remove(String), which passes chapterId and the
	 * given id.
	 */
	public void remove() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			LogicFace.db.delete("table_fav", null, null);
		}
		closeDB();
	}

	public void addInfo(FavInfo info) {
		if (info == null) {
			return;
		}
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		// isExist calls closeDB itself, so that close happens before the insert below runs. A
		// chapter that is already stored is skipped.
		if (!isExist(info.chapter_id)) {
			synchronized (synObj) {
				ContentValues values = new ContentValues();
				values.put(CHAPTER_ID, info.chapter_id);
				values.put(CHAPTER_NAME, info.chapter_name);
				values.put(BOOK_ID, info.book_id);
				values.put(BOOK_NAME, info.book_name);
				values.put(PRICE, info.price);
				values.put(URL, info.url);
				LogicFace.db.insert("table_fav", values);
			}
		}
		closeDB();
	}

	/**
	 * Does not create LogicFace.db, so the field must be set before the call; addInfo sets it
	 * first.
	 */
	public boolean isExist(String id) {
		boolean isExist = false;
		synchronized (synObj) {
			Cursor cursor = LogicFace.db.query("table_fav",
					new String[] { CHAPTER_ID }, new String[] { id }, null,
					null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					isExist = true;
				}
				cursor.close();
			}
			closeDB();
			return isExist;
		}
	}
}
