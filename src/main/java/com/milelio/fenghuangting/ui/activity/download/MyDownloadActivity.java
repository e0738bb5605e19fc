/*
 * Shows the user's downloaded books in a list and opens a book's downloaded chapters when a row is
 * tapped. onCreate builds the views and the adapter. onResume then reloads the list from
 * DownloadManager each time the screen comes back, so books downloaded elsewhere show up without
 * restarting it. An empty-message view is shown whenever the reloaded list is empty, and back is
 * turned into a switch to the first tab of the shared tab host.
 */
package com.milelio.fenghuangting.ui.activity.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.adapter.MyDownloadAdapter;
import com.milelio.fenghuangting.ui.bean.DownloadedBookItem;
import com.milelio.fenghuangting.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * 我的下载
 */
public class MyDownloadActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView list;
	MyDownloadAdapter adapter;
	TextView tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_download);
		LogicFace.currentActivity = this;
		initView();
		initData();
	}

	/**
	 * Runs after onCreate, so adapter and tip are already set when the list is reloaded here.
	 */
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
		List<DownloadedBookItem> list = DownloadManager.getInstance()
				.initMyDownloadData();
		if (list.size() == 0) {
			tip.setVisibility(View.VISIBLE);
		} else {
			tip.setVisibility(View.INVISIBLE);
		}
		adapter.setList(list);
		adapter.notifyDataSetChanged();
	}

	/*
	 * UI
	 */
	private void initView() {
		list = (ListView) findViewById(R.id.list);
		tip = (TextView) findViewById(R.id.tip);
	}

	/*
	 * data
	 */
	private void initData() {
		adapter = new MyDownloadAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// A first back press is consumed by returning true and moves the shared tab host to "tab1"
		// instead of closing the activity; held-key repeats and other keys fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			LogicFace.tabHost.setCurrentTabByTag("tab1");
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Marks the tapped row as selected and redraws before leaving for the chapter screen.
		adapter.setIndex(position);
		adapter.notifyDataSetChanged();
		DownloadedBookItem bean = adapter.getItem(position);
		// Only non-null fields are put in the map, so the next screen may get a map with no "name"
		// or no "id".
		HashMap<String, String> map = new HashMap<String, String>();
		if (bean.name != null) {
			map.put("name", bean.name);
		}
		if (bean.id != null) {
			map.put("id", bean.id);
		}
		Util.startActivity(this, DownloadedListActivity.class, map);
	}

}
