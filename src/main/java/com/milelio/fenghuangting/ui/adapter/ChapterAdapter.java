/*
 * Adapter for chapter rows in one of two layouts chosen at construction: with download, progress
 * and delete controls, or a plain layout with name and price only. A download tap works through
 * the front ChapterListActivity: it is refused with a toast while a payment is in progress, a
 * chapter that needs money is handed back to the activity as a download operation, and any other
 * chapter is queued in DownloadManager once, using the handler set through registHandler. A delete
 * tap opens a confirmation dialog that reports to the front activity. getView shows the download
 * button, a progress bar or the delete button according to each chapter's download status.
 */
package com.milelio.fenghuangting.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.bean.ChapterItem;
import com.milelio.fenghuangting.ui.bean.DownItem;
import com.milelio.fenghuangting.ui.dialog.ChooseDialog;
import com.milelio.fenghuangting.ui.dialog.ChooseDialogListener;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title：ChapterAdapter
 * @Description:显示章节列表时的adapter
 */
public class ChapterAdapter extends BaseAdapter {
	private List<ChapterItem> data = new ArrayList<ChapterItem>();
	LayoutInflater inflator = null;
	/**
	 * Handler given to each download item created from a tap; set it through registHandler before
	 * rows can be tapped.
	 */
	private Handler han;
	/**
	 * -1 means no row is drawn in red.
	 */
	private int selected = -1;
	private boolean downTag;

	public ChapterAdapter(boolean down) {
		downTag = down;
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void registHandler(Handler han) {
		this.han = han;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public List<ChapterItem> getData() {
		// Returns the adapter's own list, not a copy, so changes through it show up in the rows.
		return data;
	}

	public void setList(List<ChapterItem> list) {
		// Keeps the given list itself; add and clear then act on the caller's list.
		data = list;
	}

	public void add(List<ChapterItem> list) {
		data.addAll(list);
	}

	public void clear() {
		data.clear();
	}

	public int getCount() {
		return data.size();
	}

	public ChapterItem getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ChapterItem bean = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// downTag is fixed for the adapter's lifetime, so every recycled view has the layout
			// this branch expects.
			if (downTag) {
				convertView = inflator.inflate(R.layout.chapter_item, null);
				holder.loading = (ProgressBar) convertView
						.findViewById(R.id.loading);
				holder.download = (Button) convertView.findViewById(R.id.down);
				holder.download.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							Button iv = (Button) v;
							iv.setBackgroundResource(R.drawable.download_focus);
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Button iv = (Button) v;
							iv.setBackgroundResource(R.drawable.download_unfocus);
							// Relies on the front activity being a ChapterListActivity whenever
							// download rows are shown.
							ChapterListActivity act = (ChapterListActivity) LogicFace.currentActivity;
							if (!act.isPaying) {
								Integer temp = (Integer) v.getTag();
								// The tapped row is recorded with the activity before the price
								// check, in both branches.
								act.setDownIndex(temp);
								if (!act.needMoney(getItem(temp))) {
									// 未在下载中的章节才创建下载任务
									if (!DownloadManager.getInstance().downloadingdId
											.contains(getItem(temp).id)) {
										DownloadManager.getInstance().downloadingdId
												.add(getItem(temp).id);
										DownItem item = Util.createDownloadItem(
												han, getItem(temp));
										DownloadManager.getInstance().createTask(
												item);
									}
								} else {
									// A chapter that needs money is not queued here; the activity
									// is told a download is pending.
									act.setOP(ChapterListActivity.OP_DOWNLOAD);
								}
							} else {
								ToastUtil
										.showShotToast(R.string.buy_tip);
							}
						}
						return false;
					}
				});
				holder.delete = (Button) convertView.findViewById(R.id.delete_s);
				holder.delete.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							Button iv = (Button) v;
							iv.setBackgroundResource(R.drawable.delete_single_focus);
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Button iv = (Button) v;
							iv.setBackgroundResource(R.drawable.delete_single_unfocus);
							Integer temp = (Integer) v.getTag();
							String name = getItem(temp).name;
							// Asks "确定删除<name>?", carrying the row position, and sends the answer
							// to the front activity as a ChooseDialogListener.
							ChooseDialog dialog = new ChooseDialog(
									LogicFace.currentActivity, R.style.custom_dialog,
									"确定删除" + name + "?", temp,
									(ChooseDialogListener) LogicFace.currentActivity);
							dialog.show();
						}
						return false;
					}
				});
			} else {
				convertView = inflator.inflate(R.layout.latest_chapter_item,
						null);
			}
			holder.txt_name = ((TextView) convertView.findViewById(R.id.name));
			holder.txt_price = ((TextView) convertView.findViewById(R.id.price));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (position == selected) {
			holder.txt_name.setTextColor(0xffff0000);
		} else {
			holder.txt_name.setTextColor(0xfff0f0f0);
		}
		// Only the download layout has these controls, so plain rows skip the status check.
		if (holder.download != null) {
			holder.download.setTag(Integer.valueOf(position));
			holder.delete.setTag(Integer.valueOf(position));
			int status = DownloadManager.getInstance().getStatus(bean.id);
			// Finished shows delete; waiting or downloading shows the progress bar; any other
			// status shows the download button.
			if (status == DownItem.STATUS_DOWNLOAD_FINISH) {// 显示删除
				holder.download.setVisibility(View.INVISIBLE);
				holder.loading.setVisibility(View.INVISIBLE);
				holder.delete.setVisibility(View.VISIBLE);
			} else if (status != DownItem.STATUS_DOWNLOAD_WAITING && status != DownItem.STATUS_DOWNLOADING) {// 显示下载
				holder.download.setVisibility(View.VISIBLE);
				holder.loading.setVisibility(View.INVISIBLE);
				holder.delete.setVisibility(View.INVISIBLE);
			} else {
				holder.download.setVisibility(View.INVISIBLE);// 显示为进度
				holder.loading.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.INVISIBLE);
			}
		}
		holder.txt_name.setText(bean.name);
		// A price of "0" is shown as 免费 (free); any other value as the number followed by 听币.
		if (bean.coin.equals("0")) {
			holder.txt_price.setText("免费");
		} else {
			holder.txt_price.setText(bean.coin + "听币");
		}
		return convertView;
	}

	class ViewHolder {
		TextView txt_name;
		TextView txt_price;
		Button download;
		ProgressBar loading;
		Button delete;
	}
}
