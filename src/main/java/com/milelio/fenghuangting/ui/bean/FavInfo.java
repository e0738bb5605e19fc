/*
 * Record for a bookmarked chapter; the ChapterItem constructor copies ids, names and url, mapping
 * coin to price and total to number.
 */
package com.milelio.fenghuangting.ui.bean;

/**
 * 书籍收藏的数据结构
 */
public class FavInfo {
    public String chapter_id = "", chapter_name = "";
    public String book_id = "", book_name = "";
    public String url = "";
    public String price="";
    public int number;

    public FavInfo() {
    }

    public FavInfo(ChapterItem item) {
        chapter_id = item.id;
        chapter_name = item.name;
        book_id = item.b_id;
        book_name = item.b_name;
        url = item.url;
        price= item.coin;
        number=item.total;
    }


}
