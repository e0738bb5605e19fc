/*
 * Lists recently heard books, leaving out the book now playing, and reopens a book's chapter list
 * at the episode and time shown in its row. onResume reloads the records from LatestManager each
 * time the screen is shown and hides the clear-all button when none remain. That button opens a
 * confirm dialog whose left button calls back onLeftClick with -1, which clears both the database
 * and the adapter. Any other index deletes the single record at that adapter position.
 */
package com.milelio.fenghuangting.ui.activity.latest;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.online.LatestManager;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.adapter.LatestAdapter;
import com.milelio.fenghuangting.ui.bean.LatestInfo;
import com.milelio.fenghuangting.ui.dialog.ChooseDialog;
import com.milelio.fenghuangting.ui.dialog.ChooseDialogListener;
import com.milelio.fenghuangting.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * 最近收听
 */
public class LatestActivity extends Activity implements AdapterView.OnItemClickListener,
		ChooseDialogListener {
	private ListView list;
	private LatestAdapter adapter;
	private Button delete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest);
		LogicFace.currentActivity = this;
		initView();
		initData();
	}

	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;

		// Each record's book_id must be non-null for the equals call below.
		List<LatestInfo> list = LatestManager.getInstance().getAllFromDb();
		int len = list.size();
		LatestInfo bean = null;
		LatestInfo temp = null;

		for (int i = 0; i < len; i++) {
			temp = list.get(i);
			if (temp.book_id
					.equals(LogicFace.getInstance().getPlayingBookId())) {
				bean = temp;
				break;
			}
		}

		// Only the first record matching the playing book is dropped, and only from this shown
		// list; the stored record is left in place.
		if (bean != null) {
			list.remove(bean);
		}

		adapter.setList(list);
		adapter.notifyDataSetChanged();
		// The delete button is hidden when there is nothing to delete, and shown again when there is.
		if (list.size() == 0) {
			delete.setVisibility(View.INVISIBLE);
		} else {
			delete.setVisibility(View.VISIBLE);
		}

	}

	/*
	 * UI
	 */
	private void initView() {
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		delete = (Button) findViewById(R.id.delete_all);
		delete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ChooseDialog dialog = new ChooseDialog(
						LogicFace.currentActivity, R.style.custom_dialog,
						"确定删除所有记录？", -1, LatestActivity.this);
				dialog.show();
			}
		});
	}

	private void initData() {
		adapter = new LatestAdapter();
		list.setAdapter(adapter);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			LogicFace.tabHost.setCurrentTabByTag("tab1");
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LatestInfo bean = adapter.getItem(position);

		// The detail text must hold 第 followed later by 集: for text 第12集 followed by a time, index
		// becomes "12" and time is everything after 集, which Util.stringToLong converts.
		TextView t = (TextView) view.findViewById(R.id.detail);
		String str = (String) t.getText();
		String time = str.substring(str.indexOf("集") + 1);
		str = str.substring(str.indexOf("第") + 1, str.indexOf("集"));

		if (bean != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (bean.name != null) {
				map.put("name", bean.name);
			}
			if (bean.book_id != null) {
				map.put("id", bean.book_id);
			}
			// This screen always opens the chapter list with "isSecondList" set to "0".
			map.put("isSecondList", "0");
			map.put("index", str);
			map.put("time", Util.stringToLong(time) + "");
			Util.startActivity(this, ChapterListActivity.class, map);
		}
	}

	public void onLeftClick(int index) {
		// -1 comes from the clear-all dialog built in initView; any other index is an adapter
		// position.
		if (index == -1) {
			LatestManager.getInstance().delAll();
			adapter.deleteAll();
		} else {
			LatestInfo bean = adapter.getItem(index);
			String id = bean.book_id;
			LatestManager.getInstance().delData(id);
			adapter.delete(id);
		}
		// One redraw covers both the clear-all and the single-delete branch.
		adapter.notifyDataSetChanged();
	}
}
