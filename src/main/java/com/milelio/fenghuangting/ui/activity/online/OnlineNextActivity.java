/*
 * Shows one level of the online library's category tree. It reads a name and id from the launching
 * intent, shows the name as the title, registers its handler with the shared OnlineSecondManager
 * and requests the list for that id. The handler fills the adapter when the JSON reply arrives and
 * closes the progress dialog on success and on network errors alike. Tapping a row highlights it
 * and opens either a book list or a new instance of this same screen, passing the row's name and
 * category as "name" and "id".
 */
package com.milelio.fenghuangting.ui.activity.online;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.online.OnlineSecondManager;
import com.milelio.fenghuangting.ui.adapter.ListAdapter;
import com.milelio.fenghuangting.ui.bean.FirstListBean;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * @Title：OnlineNextActivity
 * @Description:在线图书馆中二级页面列表的显示
 */
@SuppressWarnings("deprecation")
public class OnlineNextActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView list;
	private ListAdapter adapter;// 列表的adapter

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_next);
		LogicFace.currentActivity = this;
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume so the shared currentActivity points back at this screen after a
		// child screen opened from here is closed.
		LogicFace.currentActivity = this;
	}

	private void initView() {
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
	}

	private void initData() {
		adapter = new ListAdapter(false);
		list.setAdapter(adapter);
		String name = getIntent().getStringExtra("name");
		String id = getIntent().getStringExtra("id");
		TextView title = (TextView) findViewById(R.id.list_title);
		title.setText(name);
		// The handler is registered before the request is issued, so the reply for this id arrives
		// as a Message on it.
		OnlineSecondManager.getInstance().registerHandler(handler);
		OnlineSecondManager.getInstance().getList(id);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT:// 显示列表
				List<FirstListBean> bean = OnlineSecondManager.getInstance().parseList(object);
				// An empty reply leaves whatever the adapter already holds on screen, but the
				// dialog is still closed below.
				if (bean.size() != 0) {
					adapter.setList(bean);
					adapter.notifyDataSetChanged();
				}
				OnlineSecondManager.getInstance().closeProgressDialog();
				break;
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				OnlineSecondManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		};
	};

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Highlights the tapped row before navigating away, so it is still marked when the user
		// comes back.
		adapter.setIndex(position);
		adapter.notifyDataSetChanged();
		FirstListBean bean = adapter.getItem(position);
		if (bean != null) {
			// Only "0" opens the book list; any other value opens this activity again with the
			// row's category, so each tap descends one level on a new screen.
			if (bean.ischild.equals("0")) {
				HashMap<String, String> map = new HashMap<String, String>();
				if (bean.name != null)
					map.put("name", bean.name);
				if (bean.category != null)
					map.put("id", bean.category);
				Util.startActivity(OnlineNextActivity.this, BookListActivity.class, map);
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				if (bean.name != null)
					map.put("name", bean.name);
				if (bean.category != null)
					map.put("id", bean.category);
				Util.startActivity(OnlineNextActivity.this, OnlineNextActivity.class, map);
			}
		}
	}
}
