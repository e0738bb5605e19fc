/*
 * Keeps a cache of favourite chapter ids in memory, mirrored to FavDBHelper. init must load the
 * ids before any add, delete or lookup. Each change updates the memory set first, then the
 * database.
 */
package com.milelio.fenghuangting.logic;

import com.milelio.fenghuangting.db.FavDBHelper;
import com.milelio.fenghuangting.ui.bean.FavInfo;

import java.util.List;
import java.util.Vector;

public class FavoriteManager {
	private static FavoriteManager instance;
	private FavoriteManager() {
	}
	/**
	 * Null until init is called.
	 */
	Vector<String> data;
	private FavDBHelper db = new FavDBHelper();

	public static FavoriteManager getInstance() {
		if (instance == null) {
			instance = new FavoriteManager();
		}
		return instance;
	}

	public void init() {
		data = db.getIds();
	}

	public void addFav(FavInfo info) {
		data.add(info.chapter_id);
		db.addInfo(info);
	}

	public void delFav(String id) {
		data.remove(id);
		db.remove(id);
	}

	public void delAll() {
		data.clear();
		db.remove();
	}

	public List<FavInfo> getAllFromDb() {
		return db.getInfo();
	}

	/**
	 * Answers from the memory set alone, without reading the database.
	 */
	public boolean hasFav(String id) {
		return data.contains(id);
	}
}
