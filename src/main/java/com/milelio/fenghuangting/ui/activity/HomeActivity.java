/*
 * Builds the app's main screen as a tab host with four tabs, each running a child activity inside
 * this activity group. onCreate sets the layout and then builds the tabs, opening on the first
 * one. The finished tab host is published through LogicFace's static tabHost field.
 * Directional-pad presses are consumed here, and every other key goes to the default handling.
 */
package com.milelio.fenghuangting.ui.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.download.MyDownloadActivity;
import com.milelio.fenghuangting.ui.activity.latest.LatestActivity;
import com.milelio.fenghuangting.ui.activity.more.MoreActivity;
import com.milelio.fenghuangting.ui.activity.online.OnlineActivity;

/**
 * 首页
 */
public class HomeActivity extends ActivityGroup implements TabHost.OnTabChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		initView();
	}

	private void initView() {

		TabHost tabHost = (TabHost) findViewById(R.id.tabhost_approval);
		// setup with the local activity manager must come before any addTab whose content is an
		// Intent; TabHost cannot host activity tabs without it.
		tabHost.setup(this.getLocalActivityManager());
		tabHost.setOnTabChangedListener(this);
		// 线上听
		LinearLayout online = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.online_menu, null);
		// Each indicator is an inflated custom layout and each content an Intent for the child
		// activity; the tags tab1 to tab4 are the keys setCurrentTabByTag looks up.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(online).setContent(new Intent(this, OnlineActivity.class)));

		// 我的下载
		LinearLayout download = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.my_download_menu, null);
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(download)
				.setContent(new Intent(this, MyDownloadActivity.class)));

		// 最近更新
		LinearLayout latest = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.latest_menu, null);
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(latest).setContent(new Intent(this, LatestActivity.class)));

		// 更多
		LinearLayout more = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.more_menu, null);
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(more).setContent(new Intent(this, MoreActivity.class)));

		tabHost.setCurrentTabByTag("tab1");
		// Assigned only after all four tabs are added, so the shared field never holds a partly
		// built tab host.
		LogicFace.tabHost = tabHost;
	}

	/**
	 * The listener is registered in initView, but tab changes need no handling.
	 */
	@Override
	public void onTabChanged(String tabId) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true marks the four arrow keys as handled so they go no further; any other key
		// falls through to ActivityGroup.
		if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
				&& keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
			return super.onKeyDown(keyCode, event);
		return true;
	}
}
