/*
 * Holds one book's catalogue fields and owns a Handler that takes a RETURN_BITMAP message, caches
 * the bitmap in ImageManager keyed by img_url, then notifies updateHandler so the screen can
 * redraw.
 */
package com.milelio.fenghuangting.ui.bean;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.ImageManager;

/**
 * 书籍Item对像
 */
public class BookItem {

	public String id;
	public String c_id;
	public String name;
	public String author;
	public String img_url;
	public String add_time;
	public String length;

	public String score;
	public String url;
	public String announcer;
	public String content;
	public String coin;
	/**
	 * Set by whoever shows this item; while it is null a loaded cover is still cached but nobody
	 * is told.
	 */
	public Handler updateHandler;

	public Handler picHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FusionCode.RETURN_BITMAP:
				if (msg.obj != null) {// 缓存封面图并通知界面刷新
					ImageManager.getInstance().addBitmap(img_url, (Bitmap) msg.obj);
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
