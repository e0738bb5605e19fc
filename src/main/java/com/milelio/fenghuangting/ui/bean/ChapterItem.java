/*
 * Plain record for one chapter; FavInfo copies its fields, taking coin as price and total as
 * number.
 */
package com.milelio.fenghuangting.ui.bean;

/**
 * 章节数据
 */
public class ChapterItem {
	public String id, name, url, b_id, b_name;
	public String coin, length;

	public String toStrng() {
		return "ChapterItem [id=" + id + ", name=" + name + ", url=" + url
				+ ", coin=" + coin + "]";
	}

	public int total;

}
