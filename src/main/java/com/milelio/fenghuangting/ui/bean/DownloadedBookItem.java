/*
 * Plain record of a downloaded book's id, name and number.
 */
package com.milelio.fenghuangting.ui.bean;

/**
 * 已经下载的书籍数据对象
 */
public class DownloadedBookItem {

    public String id, name;
    public int number;
}
