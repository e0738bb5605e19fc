/*
 * Wraps one SQLite file holding three tables, and offers query, insert, update and delete calls
 * that take a table name plus parallel column and value arrays. The where helper turns the column
 * names into a WHERE clause with one ? per column. The values go in as bound selection arguments,
 * one per placeholder and in the same order. Every call goes through getWritableDatabase, so the
 * file is opened on first use. After closeDatabase, the next call opens it again.
 */
package com.milelio.fenghuangting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: downloads, favourites and recently played books. Rows are picked by
 * columns equal to values (null arrays: every row). Each call opens the database again if
 * closeDatabase closed it.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "fenghuangting.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs; onCreate
	 * runs only when the file does not exist yet.
	 */
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Callers must pass the table names exactly as created here, including the spelling
		// table_dowload.
		db.execSQL("CREATE TABLE table_dowload (chapterId TEXT, chapterName TEXT, bookId TEXT,"
				+ " bookName TEXT, savePath TEXT, bookSize INTEGER, total INTEGER,"
				+ " downloadUrl TEXT, status INTEGER)");
		db.execSQL("CREATE TABLE table_fav (chapterId TEXT, chapterName TEXT, bookId TEXT,"
				+ " bookName TEXT, price TEXT, url TEXT)");
		db.execSQL("CREATE TABLE table_latest (id TEXT, name TEXT, number TEXT,"
				+ " current_index TEXT, current_time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query(String table, String[] columns, String[] values,
			String groupBy, String orderBy) {
		// The projection is always null, so every column comes back. With null columns the
		// selection is null and all rows match; values should then be null too.
		return getWritableDatabase().query(table, null, where(columns), values,
				groupBy, null, orderBy);
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String[] columns,
			String[] args) {
		// Returns the number of rows changed; args bind to the placeholders built from columns, in
		// order.
		return getWritableDatabase().update(table, values, where(columns), args);
	}

	public int delete(String table, String[] columns, String[] values) {
		// Returns the number of rows removed; null columns deletes every row of the table.
		return getWritableDatabase().delete(table, where(columns), values);
	}

	public void closeDatabase() {
		close();
	}

	/**
	 * Joins one col=? per name with AND. For example, {"bookId","chapterId"} gives "bookId=? AND
	 * chapterId=?". An empty array gives an empty string, which SQLiteDatabase treats as no
	 * filter.
	 */
	private String where(String[] columns) {
		if (columns == null) {
			return null;
		}
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				where.append(" AND ");
			}
			where.append(columns[i]).append("=?");
		}
		return where.toString();
	}
}
