/*
 * Lists recently played books, each with a line built from its chapter index and play time. Rows
 * are removed by book id, unlike the chapter lists, which remove by chapter id. The delete button
 * confirms through DeleteTouchListener using the book name. setList keeps the caller's list, so
 * delete and deleteAll change it directly.
 */
package com.milelio.fenghuangting.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.bean.LatestInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @Title：LatestAdapter
 * @Description:最近收听列表的adapter
 */
public class LatestAdapter extends BaseAdapter {
	private List<LatestInfo> data = new ArrayList<LatestInfo>();
	LayoutInflater inflator = null;

	public LatestAdapter() {
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(List<LatestInfo> list) {
		data = list;
	}

	/**
	 * Removes the rows of this book id.
	 */
	public void delete(String id) {
		// Iterator.remove keeps the walk valid while every row of the book is removed.
		Iterator<LatestInfo> it = data.iterator();
		while (it.hasNext()) {
			if (it.next().book_id.equals(id)) {
				it.remove();
			}
		}
	}

	public void deleteAll() {
		// Empties the caller's list as well, since setList does not copy it.
		data.clear();
	}

	public int getCount() {
		return data.size();
	}

	public LatestInfo getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LatestInfo bean = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflator.inflate(R.layout.latest_item, null);
			holder.txt_name = (TextView) convertView.findViewById(R.id.name);
			holder.txt_detail = (TextView) convertView.findViewById(R.id.detail);
			holder.delete = (Button) convertView.findViewById(R.id.delete_s);
			// The listener is made once per inflated row and reads the data list at touch time.
			holder.delete.setOnTouchListener(new DeleteTouchListener() {
				String name(int position) {
					return getItem(position).name;
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt_name.setText(bean.name);
		// LatestActivity.onItemClick reads the chapter and the time back from this text.
		holder.txt_detail.setText("第" + bean.chapter_index + "集" + bean.current_time);
		// The tag is refreshed on every bind because a recycled row may have shown another
		// position.
		holder.delete.setTag(Integer.valueOf(position));
		return convertView;
	}

	class ViewHolder {
		TextView txt_name;
		TextView txt_detail;
		Button delete;
	}
}
