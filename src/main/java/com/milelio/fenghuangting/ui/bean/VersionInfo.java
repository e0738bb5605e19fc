/*
 * Plain record of an update notice: type, version, message and url.
 */
package com.milelio.fenghuangting.ui.bean;

/**
 * 新版本信息
 */
public class VersionInfo {
	public int type;
	public String version = "", msg = "", url = "";
}
