/*
 * Shared page state: the page type set when a playlist is opened, plus the id and name of the
 * current book. saveChapterData replaces the book only when the id changes. resetFav and resetDown
 * clear everything back to type 0, but only while the matching page type is current.
 */
package com.milelio.fenghuangting.logic;

public class PageManager {
	private static PageManager instance;
	private String book_name = "";
	private String book_id = "";
	private int type;

	private PageManager() {

	}

	public static PageManager getInstance() {
		if (instance == null) {
			instance = new PageManager();
		}
		return instance;
	}

	public int getPageType() {
		return type;
	}

	public void setPageType(int pageType) {
		type = pageType;
	}

	public void saveChapterData(String id, String name) {
		if (book_id == null || !book_id.equals(id)) {
			book_id = id;
			book_name = name;
		}
	}

	public String getBName() {
		return book_name;
	}

	public String getBId() {
		return book_id;
	}

	public void resetFav() {
		if (type == FusionCode.TAG_FAV) {
			book_name = "";
			book_id = "";
			type = 0;
		}
	}
	
	public void resetDown() {
		if (type == FusionCode.TAG_DOWNPAGE) {
			book_name = "";
			book_id = "";
			type = 0;
		}
	}
}
