/*
 * Stores download records for chapters in table_dowload through the shared LogicFace.db helper,
 * creating that helper from LogicFace.currentActivity when it is still null. Rows are keyed by
 * chapterId. addInfo inserts a row only when isExist finds none, and updateNodeToDB later rewrites
 * just the status and byte counts. getAll reads every row back into DownItem objects. All database
 * work runs under one static lock shared by every instance of this class.
 */
package com.milelio.fenghuangting.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.bean.DownItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 下载记录
 */
public class DownloadDBHelper {

	/**
	 * Column names of table_dowload. getAll, addInfo and updateNodeToDB all read or write through
	 * them, so a rename here must match the table.
	 */
	private String CHAPTER_ID = "chapterId";
	private String CHAPTER_NAME = "chapterName";
	private String BOOK_ID = "bookId";
	private String BOOK_NAME = "bookName";
	private String PATH = "savePath";
	private String SIZE = "bookSize";
	private String TOTAL = "total";
	private String URL = "downloadUrl";
	private String STATUS = "status";

	/**
	 * This lock is static, so it is shared across all DownloadDBHelper instances, but not with the
	 * other helper classes that also use LogicFace.db.
	 */
	private static Object synObj = new Object();

	public DownloadDBHelper() {

	}

	public List<DownItem> getAll() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			List<DownItem> data = new ArrayList<DownItem>();
			Cursor cursor = LogicFace.db.query("table_dowload", null,
					null, null, null);
			if (cursor != null) {
				// An empty result leaves the list empty, because moveToFirst and the do-while only
				// run when there is at least one row.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						DownItem info = new DownItem();
						info.chapter_id = cursor.getString(cursor
								.getColumnIndex(CHAPTER_ID));
						info.chapter_Name = cursor.getString(cursor
								.getColumnIndex(CHAPTER_NAME));
						info.bookId = cursor.getString(cursor
								.getColumnIndex(BOOK_ID));
						info.bookName = cursor.getString(cursor
								.getColumnIndex(BOOK_NAME));
						info.downPath = cursor.getString(cursor
								.getColumnIndex(PATH));
						// bookSize is read as the amount done and total as the whole, since their
						// ratio gives the percentage below.
						info.getfileSize = cursor.getInt(cursor
								.getColumnIndex(SIZE));
						info.fileSize = cursor.getInt(cursor
								.getColumnIndex(TOTAL));
						// The percentage uses integer division, so 350 done of 1000 gives 35. A
						// total of 0 skips the division, which avoids an ArithmeticException and
						// leaves downloadPercent as it was.
						if (info.fileSize != 0) {
							info.downloadPercent = info.getfileSize * 100
									/ info.fileSize;
						}
						info.url = cursor.getString(cursor.getColumnIndex(URL));
						info.status = cursor
								.getInt(cursor.getColumnIndex(STATUS));
						data.add(info);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return data;
		}
	}

	/**
	 * Issues one delete per chapter id, all under the same lock, so an empty vector deletes
	 * nothing.
	 */
	public void remove(Vector<String> ids) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			int len = ids.size();
			for (int i = 0; i < len; i++) {

				LogicFace.db.delete("table_dowload",
						new String[] { CHAPTER_ID },
						new String[] { ids.get(i) });
			}
		}
	}

	public void remove(String id) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			LogicFace.db.delete("table_dowload",
					new String[] { CHAPTER_ID }, new String[] { id });
		}
	}

	public void addInfo(DownItem info) {
		if (info == null) {
			return;
		}
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		// A duplicate chapter id is skipped, not updated, so progress changes must go through
		// updateNodeToDB. The helper is created above because isExist does not create it.
		if (!isExist(info.chapter_id)) {
			synchronized (synObj) {
				ContentValues values = new ContentValues();
				values.put(CHAPTER_ID, info.chapter_id);
				values.put(CHAPTER_NAME, info.chapter_Name);
				values.put(BOOK_ID, info.bookId);
				values.put(BOOK_NAME, info.bookName);
				values.put(PATH, info.downPath);
				values.put(URL, info.url);
				values.put(STATUS, info.status);
				values.put(SIZE, info.getfileSize);
				values.put(TOTAL, info.fileSize);

				LogicFace.db.insert("table_dowload", values);
			}
		}
	}

	/**
	 * Unlike the other methods, this one does not create LogicFace.db, so the helper must already
	 * exist before it is called.
	 */
	public boolean isExist(String id) {
		boolean isExist = false;
		synchronized (synObj) {
			Cursor cursor = LogicFace.db.query("table_dowload",
					new String[] { CHAPTER_ID }, new String[] { id }, null,
					null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					isExist = true;
				}
				cursor.close();
			}
			return isExist;
		}
	}

	/**
	 * Rewrites only status, bookSize and total for the row with this chapterId, so names, path and
	 * url keep their inserted values.
	 */
	public void updateNodeToDB(DownItem info) {
		if (info == null) {
			return;
		}
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			ContentValues values = new ContentValues();
			values.put(STATUS, info.status);
			values.put(SIZE, info.getfileSize);
			values.put(TOTAL, info.fileSize);
			LogicFace.db.update("table_dowload", values,
					new String[] { CHAPTER_ID }, new String[] { info.chapter_id });
		}

	}
}
