/*
 * Holds one local app's id, name, icon key, description and url, and owns a Handler that receives
 * a loaded bitmap, caches it in ImageManager under the icon string, then pings updateHandler so
 * the bound screen can redraw.
 */
package com.milelio.fenghuangting.ui.bean;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.ImageManager;

/**
 * 本地应用信息对象
 */
public class AppInfo {

	public String id = "";
	public String name = "";
	public String icon = "";
	public String description = "";
	public String url = "";
	public Handler updateHandler;

	public Handler picHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FusionCode.RETURN_BITMAP:
				if (msg.obj != null) {// 缓存图标并通知界面刷新
					ImageManager.getInstance().addBitmap(icon, (Bitmap) msg.obj);
					if (updateHandler != null)
						updateHandler.sendMessage(updateHandler.obtainMessage(
								FusionCode.RETURN_BITMAP, null));
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

}
