/*
 * Shows the download tasks not yet finished and lets the user pause, resume or delete one, or
 * clear them all. DownloadManager's lstNotDownloadedTask is the shared list behind the adapter. In
 * initData this activity's handler is registered with LogicFace and attached to unbound tasks, so
 * progress and completion messages redraw the list; onDestroy detaches it again. Tapping a row
 * opens an operation dialog that calls onClick with the chapter id and an action tag. Delete asks
 * for confirmation first, and the confirm dialogs call back onLeftClick, where id "-1" means clear
 * all.
 */
package com.milelio.fenghuangting.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.adapter.DownloadingAdapter;
import com.milelio.fenghuangting.ui.bean.DownItem;
import com.milelio.fenghuangting.ui.dialog.DownloadDelDialog;
import com.milelio.fenghuangting.ui.dialog.DownloadDelDialogListener;
import com.milelio.fenghuangting.ui.dialog.DownloadingDialog;
import com.milelio.fenghuangting.ui.dialog.DownloadingDialogListener;
import com.milelio.fenghuangting.util.ToastUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 正在下载
 */
public class DownloadingActivity extends Activity implements
		AdapterView.OnItemClickListener, DownloadingDialogListener,
		DownloadDelDialogListener {
	private ListView list;
	private DownloadingAdapter adapter;
	Button deleteAll;
	TextView tip;
	/**
	 * One operation dialog is reused for every row; showOPDialog only swaps its id and status.
	 */
	DownloadingDialog dialog;
	DownloadDelDialog delDialog;
	DownloadDelDialog delAllDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloading);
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
		tip = (TextView) findViewById(R.id.tip);

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		deleteAll = (Button) findViewById(R.id.delete_all);
		deleteAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				delAllDialog = new DownloadDelDialog(
						LogicFace.currentActivity, R.style.custom_dialog,
						"确定清空所有下载中的数据？", "-1", DownloadingActivity.this);
				delAllDialog.show();
			}
		});
	}

	/*
	 * data
	 */
	private void initData() {
		// This handler stays registered, and bound to the tasks below, until onDestroy releases it.
		LogicFace.getInstance().setHandler(handler);
		adapter = new DownloadingAdapter();
		List<DownItem> items = DownloadManager.getInstance().lstNotDownloadedTask;
		Iterator<DownItem> iterator = items.iterator();
		DownItem bean = null;
		while (iterator.hasNext()) {
			bean = iterator.next();
			// Only tasks with no handler are bound here, those of a closed download screen among
			// them. A task already bound to another handler keeps it.
			if (bean.msgHandler == null) {
				bean.msgHandler = handler;
			}
		}

		// Only the empty case changes visibility here, so otherwise the layout's own visibility
		// stays.
		if (items.size() == 0) {
			deleteAll.setVisibility(View.INVISIBLE);
			tip.setVisibility(View.VISIBLE);
		}
		adapter.setList(items);
		list.setAdapter(adapter);
	}

	protected void onDestroy() {
		LogicFace.getInstance().setHandler(null);
		// Only tasks bound to this activity's handler are reset; tasks bound to another handler
		// keep theirs.
		for (DownItem bean : DownloadManager.getInstance().lstNotDownloadedTask) {
			if (bean.msgHandler == handler) {
				bean.msgHandler = null;
			}
		}
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DownItem bean = adapter.getItem(position);
		if (bean != null) {
			showOPDialog(bean);
		}
	}

	private void showOPDialog(DownItem bean) {
		if (dialog == null) {
			dialog = new DownloadingDialog(LogicFace.currentActivity,
					R.style.custom_dialog, this);
		}
		// Setting id and status on every show lets the reused dialog act on the task just tapped.
		dialog.setId(bean.chapter_id);
		dialog.setStatus(bean.status);
		dialog.show();
	}

	private void showDelDialog(DownItem bean) {
		delDialog = new DownloadDelDialog(LogicFace.currentActivity,
				R.style.custom_dialog, "确定删除文件" + bean.chapter_Name + "?",
				bean.chapter_id, DownloadingActivity.this);
		delDialog.show();
	}

	/**
	 * 操作对话框按钮：暂停、继续、删除
	 */
	public void onClick(String id, String tag) {
		DownItem bean = getItem(id);
		if (bean != null) {
			// "00" pauses the task, "01" resumes it through DownloadManager, and "1" opens the
			// delete confirmation; any other tag, or an id with no matching task, does nothing.
			if (tag.equals("00")) {
				bean.pausedTask();
			} else if (tag.equals("01")) {
				DownloadManager.getInstance().onContinueTask(bean);
			} else if (tag.equals("1")) {
				showDelDialog(bean);
			}
		}
	}

	/**
	 * 根据章节id获得对应的下载任务
	 */
	private DownItem getItem(String id) {
		// Linear search of the shared task list by chapter id, returning null when none matches;
		// every task's chapter_id must be non-null for the equals call.
		List<DownItem> list = DownloadManager.getInstance().lstNotDownloadedTask;
		Iterator<DownItem> iterator = list.iterator();
		DownItem bean = null;
		DownItem temp = null;
		while (iterator.hasNext()) {
			temp = iterator.next();
			if (temp.chapter_id.equals(id)) {
				bean = temp;
				break;
			}
		}
		return bean;
	}

	/**
	 * 删除
	 */
	public void onLeftClick(String id) {
		if (id.equals("-1")) {
			List<DownItem> list = adapter.getData();
			int len = list.size();
			for (int i = 0; i < len; i++) {
				DownItem item = list.get(0);
				DownloadManager.getInstance().removeTask(item);
			}
			adapter.clear();
			adapter.notifyDataSetChanged();

			// After clearing all, the screen closes instead of showing the empty tip.
			finish();
		} else {
			DownItem item = getItem(id);
			if (item != null) {
				DownloadManager.getInstance().removeTask(item);
				adapter.delete(id);
				adapter.notifyDataSetChanged();
				// Deleting the last task one by one switches to the same empty state that initData
				// sets up.
				if (adapter.getCount() == 0) {
					deleteAll.setVisibility(View.INVISIBLE);
					tip.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int tag = msg.what;
			// msg.obj is cast before the switch, so every message sent to this handler must carry
			// a DownItem or null; the success case also reads its chapter name.
			DownItem obj = (DownItem) msg.obj;
			switch (tag) {
			case FusionCode.MSG_DOWNLOAD_SUCCESS: {
				// On success the list is re-read from DownloadManager, and any open operation or
				// delete dialog is dismissed before the toast.
				List<DownItem> list = DownloadManager.getInstance().lstNotDownloadedTask;
				if (list.size() == 0) {
					deleteAll.setVisibility(View.INVISIBLE);
					tip.setVisibility(View.VISIBLE);
				}
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				if (dialog != null) {
					dialog.dismiss();
				}
				if (delDialog != null) {
					delDialog.dismiss();
				}
				if (delAllDialog != null) {
					delAllDialog.dismiss();
				}
				ToastUtil.showShotToast("<<" + obj.chapter_Name + ">>" + "下载成功");
				break;
			}

			case FusionCode.MSG_DOWNLOAD_FAILED:
			case FusionCode.MSG_DOWNLOAD_REFRESH:
			case FusionCode.MSG_DOWNLOAD_PROCESS:
			case FusionCode.NETWORK_TIMEOUT_ERROR: {
				// These messages only redraw the existing rows from the shared list.
				adapter.notifyDataSetChanged();
				break;
			}
			}
		}
	};
}
