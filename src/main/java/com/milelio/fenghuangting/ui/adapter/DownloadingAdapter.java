/*
 * Shows each download's chapter name, its percent done and a status word chosen from the DownItem
 * status. The adapter holds the caller's list itself, so getData, delete and clear all act on the
 * same list as the caller, and the rows change after the caller notifies the list view. The
 * inflater comes from LogicFace.currentActivity, so that field must be set before construction.
 */
package com.milelio.fenghuangting.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.bean.DownItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @Title：DownloadingAdapter
 * @Description:下载进度列表的adapter,显示章节名、进度和状态
 */
public class DownloadingAdapter extends BaseAdapter {
	/**
	 * setList keeps the caller's list, so clear and delete act on it.
	 */
	private List<DownItem> data = new ArrayList<DownItem>();
	LayoutInflater inflator = null;

	public DownloadingAdapter() {
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(List<DownItem> list) {
		data = list;
	}

	public List<DownItem> getData() {
		// Returns the live list, not a copy.
		return data;
	}

	/**
	 * Removes the rows of this chapter id.
	 */
	public void delete(String id) {
		// Iterator.remove keeps the walk valid while every row with a matching chapter id is
		// removed.
		Iterator<DownItem> it = data.iterator();
		while (it.hasNext()) {
			if (it.next().chapter_id.equals(id)) {
				it.remove();
			}
		}
	}

	public void clear() {
		data.clear();
	}

	public int getCount() {
		return data.size();
	}

	public DownItem getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DownItem bean = getItem(position);
		ViewHolder holder;
		// A new row is inflated and its three views are looked up once; recycled rows get them
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflator.inflate(R.layout.downloading_item, null);
			holder.txt_name = (TextView) convertView.findViewById(R.id.name);
			holder.txt_percent = (TextView) convertView.findViewById(R.id.percent);
			holder.txt_state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt_name.setText(bean.chapter_Name);
		// For example, a downloadPercent of 42 is shown as "42%".
		holder.txt_percent.setText(bean.downloadPercent + "%");
		// Pausing and paused share one label. An unknown status sets empty text so that a recycled
		// row does not keep its old label.
		switch (bean.status) {
		case DownItem.STATUS_DOWNLOADING:
			holder.txt_state.setText(R.string.state_downloading);
			break;
		case DownItem.STATUS_DOWNLOAD_FINISH:
			holder.txt_state.setText(R.string.state_finish);
			break;
		case DownItem.STATUS_DOWNLOAD_FAILED:
			holder.txt_state.setText(R.string.state_failed);
			break;
		case DownItem.STATUS_DOWNLOAD_WAITING:
			holder.txt_state.setText(R.string.state_waiting);
			break;
		case DownItem.STATUS_PAUSEING:
		case DownItem.STATUS_PAUSE:
			holder.txt_state.setText(R.string.state_pause);
			break;
		default:
			holder.txt_state.setText("");
			break;
		}
		return convertView;
	}

	class ViewHolder {
		TextView txt_name;
		TextView txt_percent;
		TextView txt_state;
	}
}
