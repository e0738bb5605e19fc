/*
 * Binds a list of news items to rows that show each item's name and length, and draws one chosen
 * row's name in red. setList swaps the backing list and setSelected picks the highlighted
 * position. Neither method calls notifyDataSetChanged, so the owning list only redraws when it is
 * told to. The inflater is taken from LogicFace.currentActivity when the adapter is built, so that
 * field must already hold an activity.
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
import com.milelio.fenghuangting.ui.bean.NewsBean;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title：NewsAdapter
 * @Description:新闻列表的adapter,显示名称和时长
 */
public class NewsAdapter extends BaseAdapter {
	/**
	 * Starts empty, so getCount returns 0 until setList is called.
	 */
	private List<NewsBean> data = new ArrayList<NewsBean>();
	LayoutInflater inflator = null;
	/**
	 * The row being played; -1 means none.
	 */
	private int selected = -1;

	public NewsAdapter() {
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public void setList(List<NewsBean> list) {
		// Keeps the caller's list itself rather than a copy, so the caller's later changes appear
		// on the next redraw; a null list would make getCount throw.
		data = list;
	}

	public int getCount() {
		return data.size();
	}

	public NewsBean getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		NewsBean bean = getItem(position);
		ViewHolder holder;
		// Rows are recycled. A new row is inflated and its two TextViews looked up only once, then
		// stored as the row's tag; a reused row gets them back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflator.inflate(R.layout.news_item, null);
			holder.txt_name = (TextView) convertView.findViewById(R.id.name);
			holder.txt_length = (TextView) convertView.findViewById(R.id.length);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt_name.setText(bean.name);
		holder.txt_length.setText(bean.length);
		// The colour is set in both branches because a recycled row may still carry the red of the
		// row it showed before.
		if (position == selected) {
			holder.txt_name.setTextColor(0xffff0000);
		} else {
			holder.txt_name.setTextColor(0xfff0f0f0);
		}
		return convertView;
	}

	class ViewHolder {
		TextView txt_name;
		TextView txt_length;
	}
}
