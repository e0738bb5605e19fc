/*
 * Fetches a list of apps over the network and shows it, opening an app's url in a browser when its
 * row is tapped. initData registers this activity's handler with AppManager and then asks for the
 * list. Results arrive later as messages on that handler: parsed JSON fills the adapter,
 * RETURN_BITMAP redraws the rows, and network errors show a timeout toast. The progress dialog is
 * closed both when the list arrives and on an error.
 */
package com.milelio.fenghuangting.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.more.AppManager;
import com.milelio.fenghuangting.ui.adapter.AppAdapter;
import com.milelio.fenghuangting.ui.bean.AppInfo;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.List;

public class AppActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView list;
	private AppAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_list);
		LogicFace.currentActivity = this;
		initView();
		initData();
	}

	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
	}

	/*
	 * UI
	 */
	private void initView() {
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
	}

	/*
	 * data
	 */
	private void initData() {
		adapter = new AppAdapter();
		list.setAdapter(adapter);

		// The handler field is assigned when the activity is constructed, so it is non-null here;
		// registering it before getList gives any reply a handler to reach.
		AppManager.getInstance().registerHandler(handler);
		AppManager.getInstance().getList();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppInfo bean = adapter.getItem(position);
		if (bean != null) {
			Util.startBrowser(AppActivity.this, bean.url);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int tag = msg.what;
			Object obj = msg.obj;
			switch (tag) {
			case FusionCode.RETURN_JSONOBJECT: {
				List<AppInfo> list = AppManager.getInstance().parseList(obj);
				// An empty parse leaves the rows already shown in place; the progress dialog is
				// still closed below.
				if (list.size() != 0) {
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
				AppManager.getInstance().closeProgressDialog();
				break;
			}

			case FusionCode.RETURN_BITMAP: {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			}

			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR: {
				AppManager.getInstance().closeProgressDialog();
				// Both error codes close the progress dialog and show the same timeout message.
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
			}
		}
	};
}
