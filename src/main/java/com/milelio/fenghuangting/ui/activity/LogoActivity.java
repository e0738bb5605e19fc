/*
 * Shows a splash screen and decides whether the app may go on, based on the SD card check. With a
 * card present, it creates one shared centered toast in LogicFace and starts a worker thread. That
 * thread initializes LogicFace, starts MediaPlayerService and posts a delayed message that opens
 * HomeActivity. Without a card, it sets LogicFace.sdCardIsExist to false and shows a dialog
 * instead of going on.
 */
package com.milelio.fenghuangting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.media.MediaPlayerService;
import com.milelio.fenghuangting.util.Util;

/**
 * 封面页
 */
public class LogoActivity extends Activity implements Runnable {

	// 加载数据多线程句柄
	Handler handler = new Handler() {

		// The Handler is created on the main thread, so this runs there, and the screen change
		// happens off the worker thread; finish keeps the splash off the back stack.
		@Override
		public void handleMessage(Message mg) {

			// 启动首页
			Intent i = new Intent();
			i.setClass(LogoActivity.this, HomeActivity.class);
			startActivity(i);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		LogicFace.currentActivity = this;
		if (!Util.isExistSD()) {
			LogicFace.sdCardIsExist = false;
			Util.confirmDialogKill(this, R.string.tip_sdcard);
		} else {
			LogicFace.myToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			LogicFace.myToast.setGravity(Gravity.CENTER, 0, 0);
			new Thread(this).start();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every key is consumed, back included, so the splash cannot be left before the home
		// screen opens.
		return true;
	}

	@Override
	// 在子线程中初始化常用对象，然后延时启动首页
	public void run() {

		LogicFace.getInstance().init(this);

		// The delay is 1000 ms and is counted from after init returns, so the home screen opens at
		// least one second after initialization ends.
		handler.sendEmptyMessageDelayed(0, 1000);
		Intent intent = new Intent(this, MediaPlayerService.class);
		startService(intent);
	}
}
