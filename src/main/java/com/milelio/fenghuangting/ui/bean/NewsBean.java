/*
 * Plain record of one news entry's name, time, id, url and length.
 */
package com.milelio.fenghuangting.ui.bean;

public class NewsBean {
    public String
            name,
            add_time,
            id,
            url,
            length;
}
