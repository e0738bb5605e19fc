/*
 * Last-played position for a book, defaulting to chapter index 1 at time 00:00.
 */
package com.milelio.fenghuangting.ui.bean;

/**
 * 播放列表上次播放的信息
 */
public class LatestInfo {

    public String book_id = "", name = "", number = "";
    public String chapter_index = "1";
    public String current_time = "00:00";

}
