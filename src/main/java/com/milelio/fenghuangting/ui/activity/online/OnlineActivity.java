/*
 * Home screen that lists the top-level online categories, checks for an update at start and turns
 * the back key into an exit dialog. OnlineFirstManager fetches the list and its reply reaches
 * handler, which fills the adapter. A tap opens either the next level or the news list, passing
 * the name and id as extras. VersionManager's reply goes to versionHander: type 1 compares version
 * strings and offers an update dialog whose left button opens the download url in a browser, and
 * type 2 posts a notification. The exit dialog's callback either shuts the app down or shows the
 * home screen.
 */
package com.milelio.fenghuangting.ui.activity.online;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.VersionManager;
import com.milelio.fenghuangting.logic.online.OnlineFirstManager;
import com.milelio.fenghuangting.media.MediaPlayerService;
import com.milelio.fenghuangting.ui.activity.LogoActivity;
import com.milelio.fenghuangting.ui.adapter.ListAdapter;
import com.milelio.fenghuangting.ui.bean.DownItem;
import com.milelio.fenghuangting.ui.bean.FirstListBean;
import com.milelio.fenghuangting.ui.bean.VersionInfo;
import com.milelio.fenghuangting.ui.dialog.ChooseDialog;
import com.milelio.fenghuangting.ui.dialog.ChooseDialogListener;
import com.milelio.fenghuangting.ui.dialog.ExitDialog;
import com.milelio.fenghuangting.ui.dialog.ExitDialogListener;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OnlineActivity extends Activity implements AdapterView.OnItemClickListener, ExitDialogListener, ChooseDialogListener {
	private ListView list;
	private ListAdapter adapter;
	private Button search;
	private ExitDialog exitDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online);
		LogicFace.currentActivity = this;
		// homeActivity is set only here, while currentActivity is also reset on every resume.
		LogicFace.homeActivity = this;
		initView();
		initData();
		// Registered before getVersion so the reply is delivered to versionHander.
		VersionManager.getInstance().registerHandler(versionHander);
		VersionManager.getInstance().getVersion();
	}


	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
	}


	private void initView() {
		list = (ListView) findViewById(R.id.list);
		search = (Button) findViewById(R.id.search);

		list.setOnItemClickListener(this);
		search.setOnClickListener(searchListener);
	}


	private void initData() {
		adapter = new ListAdapter(true);
		list.setAdapter(adapter);

		// Registered before getList so the reply is delivered to handler.
		OnlineFirstManager.getInstance().registerHandler(handler);
		OnlineFirstManager.getInstance().getList();
	}


	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;

			switch (what) {
				case FusionCode.RETURN_JSONOBJECT:
				List<FirstListBean> list = OnlineFirstManager.getInstance().parseList(obj);
				// An empty list leaves the adapter as it was; the progress dialog is closed either
				// way.
				if (list.size() != 0) {
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
				OnlineFirstManager.getInstance().closeProgressDialog();
				break;

				case FusionCode.NETWORK_ERROR:
				case FusionCode.NETWORK_TIMEOUT_ERROR:
				OnlineFirstManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		}
	};

	/** 版本升级 */
	public Handler versionHander = new Handler() {

		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;

			switch (what) {
				case FusionCode.RETURN_JSONOBJECT:
				VersionInfo info = VersionManager.getInstance().doVersion(obj);
				// A null result from doVersion skips both cases.
				if (info != null) {
					switch (info.type) {
						case 1:
						// Versions are compared part by part as numbers, a missing part counting
						// as 0: "1.10" > "1.9" and "1.0.1" > "1.0". A non-numeric part throws
						// NumberFormatException.
						String[] new_version = info.version.split("\\.");
						String[] old_version = LogicFace.engine_version.split("\\.");
						int diff = 0;
						for (int i = 0; diff == 0 && i < Math.max(new_version.length, old_version.length); i++) {
							diff = Integer.parseInt(i < new_version.length ? new_version[i] : "0")
									- Integer.parseInt(i < old_version.length ? old_version[i] : "0");
						}
						// Example: new "2.0" against engine "1.9" gives 2-1 = 1 on the first part,
						// so the update is offered; equal versions end with diff 0 and no dialog.
						if (diff > 0) {
							// Kept for onLeftClick, which the update dialog calls back with the -1
							// passed in showUpdate.
							url = info.url;
							showUpdate();
						}
						break;
						case 2:
						// Type 2 posts the server's message as a notification whose tap starts
						// LogoActivity as a launcher entry.
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notification = new Notification();
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						notification.flags |= Notification.FLAG_AUTO_CANCEL;// 自动消失
						notification.defaults = Notification.DEFAULT_LIGHTS;// 闪光
						notification.icon = R.drawable.push;// 小图标
						notification.when = System.currentTimeMillis();// 显示的时间
						Intent intent = new Intent();
						intent.setClass(OnlineActivity.this, LogoActivity.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						// With request code 0 and FLAG_UPDATE_CURRENT, a later message reuses the
						// same PendingIntent, and notify id 0 replaces the previous notification.
						PendingIntent contentIntent = PendingIntent.getActivity(OnlineActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						// recoverBuilder starts from the flags, icon and time set above, then adds
						// title, text and tap intent.
						notification = Notification.Builder.recoverBuilder(OnlineActivity.this, notification).setContentTitle("凤凰乐听").setContentText(info.msg).setContentIntent(contentIntent).build();
						mNotificationManager.notify(0, notification);
						break;
					}
				}
				break;
			}
		}
	};

	private View.OnClickListener searchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Util.startActivity(OnlineActivity.this, SearchActivity.class, null, null);
		}
	};


	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		// Acting only on repeat count 0 keeps a held back key from reopening the dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			showExit();
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FirstListBean bean = adapter.getItem(position);
		if (bean != null) {
			adapter.setIndex(position);
			adapter.notifyDataSetChanged();
			// Type "0" opens the next level; any other type is the news, opened in NewsListActivity.
			HashMap<String, String> map = new HashMap<String, String>();
			// A missing name or category leaves that extra out, so the next screen reads null for
			// it.
			if (bean.name != null) {
				map.put("name", bean.name);
			}
			if (bean.category != null) {
				map.put("id", bean.category);
			}
			Util.startActivity(this, bean.type.equals("0") ? OnlineNextActivity.class : NewsListActivity.class, map);
		}
	}


	private void showExit() {
		if (exitDialog == null) {
			// Created once and reused on each back press.
			exitDialog = new ExitDialog(LogicFace.currentActivity, R.style.custom_dialog, this);
		}
		exitDialog.show();
	}


	private void showUpdate() {
		// The -1 identifies this dialog when onLeftClick is called back.
		new ChooseDialog(LogicFace.currentActivity, R.style.custom_dialog, "发现新版本,确定升级?", -1, this).show();
	}

	private String url;


	/**
	 * Callback from the exit dialog: 0 quits the app, 1 leaves it running in the background.
	 */
	public void onClick(int type) {
		switch (type) {
			case 0:
			// Pending downloads are marked failed, playback and the media service are stopped and
			// its notification removed, all before the process is killed, because nothing after
			// killProcess runs.
			if (DownloadManager.getInstance().lstNotDownloadedTask != null) {
				Iterator<DownItem> it = DownloadManager.getInstance().lstNotDownloadedTask.iterator();
				DownItem item;
				while (it.hasNext()) {
					item = it.next();
					item.failedTask();
				}
			}
			LogicFace.getInstance().getPlayerEngineInterface().stop();
			Intent i = new Intent();
			i.setClass(this, MediaPlayerService.class);
			stopService(i);
			if (LogicFace.getInstance().service != null) {
				LogicFace.getInstance().service.removeNotify();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			break;

			case 1:
			// Shows the launcher's home screen; this activity stays alive.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			break;
		}
	}


	public void onLeftClick(int type) {
		// Only the update dialog's -1 is handled; an unset or empty url does nothing.
		if (type == -1) {
			if (url != null && !url.equals("")) {
				Util.startBrowserByExit(this, url);
			}
		}
	}
}
