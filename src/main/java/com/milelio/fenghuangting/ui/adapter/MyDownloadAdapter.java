/*
 * Lists downloaded books with their name and chapter count, and shows the row at index in red.
 * setList keeps the caller's list without copying it, and a change to index shows on the next
 * redraw. The inflater comes from LogicFace.currentActivity, so that field must be set before
 * construction.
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
import com.milelio.fenghuangting.ui.bean.DownloadedBookItem;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title：MyDownloadAdapter
 * @Description:我的下载中书籍列表的adapter,显示书名和已下载的章节数
 */
public class MyDownloadAdapter extends BaseAdapter {
	private List<DownloadedBookItem> data = new ArrayList<DownloadedBookItem>();
	LayoutInflater inflator = null;
	/**
	 * -1 means no row is highlighted.
	 */
	private int index = -1;

	public MyDownloadAdapter() {
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setIndex(int selected) {
		this.index = selected;
	}

	public void setList(List<DownloadedBookItem> list) {
		data = list;
	}

	public int getCount() {
		return data.size();
	}

	public DownloadedBookItem getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadedBookItem bean = getItem(position);
		ViewHolder holder;
		// A new row is inflated and its two text views looked up once; recycled rows get them back
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflator.inflate(R.layout.my_download_item, null);
			holder.txt_name = (TextView) convertView.findViewById(R.id.name);
			holder.txt_number = (TextView) convertView.findViewById(R.id.number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt_name.setText(bean.name);
		// For example, a number of 12 is shown as "共12集".
		holder.txt_number.setText("共" + bean.number + "集");
		if (position == index) {
			// ARGB colours: opaque red for the highlighted row, opaque light grey for the others.
			holder.txt_name.setTextColor(0xffff0000);
		} else {
			holder.txt_name.setTextColor(0xfff0f0f0);
		}
		return convertView;
	}

	class ViewHolder {
		TextView txt_name;
		TextView txt_number;
	}
}
