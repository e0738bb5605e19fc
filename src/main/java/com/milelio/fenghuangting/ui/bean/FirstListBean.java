/*
 * Plain record of four string fields: name, category, ischild and type.
 */
package com.milelio.fenghuangting.ui.bean;

public class FirstListBean {

    public String name;
    public String category;
    public String ischild;
    public String type;

}
