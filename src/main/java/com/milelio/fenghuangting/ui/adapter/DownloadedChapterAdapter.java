/*
 * Lists one book's downloaded chapters and shows the row being played in red and the others in
 * light grey. Each row has a delete button handled by DeleteTouchListener, which looks up the
 * chapter name at touch time. The list is the caller's own, so delete and clear change it
 * directly.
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
import com.milelio.fenghuangting.ui.bean.DownItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * @Title：DownloadedChapterAdapter
 * @Description:一本书已下载章节的adapter
 */
public class DownloadedChapterAdapter extends BaseAdapter {
	private List<DownItem> data = new ArrayList<DownItem>();
	LayoutInflater inflator = null;
	/**
	 * The row being played; -1 means none.
	 */
	private int selected = -1;

	public DownloadedChapterAdapter() {
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Takes effect on the next redraw of the list.
	 */
	public void setSelected(int selected) {
		this.selected = selected;
	}

	public void setList(List<DownItem> list) {
		data = list;
	}

	/**
	 * The chapter ids of all rows, in row order.
	 */
	public Vector<String> getIDs() {
		// Builds a new Vector on each call; for example, rows with chapter ids "a" and "b" give
		// ["a","b"].
		Vector<String> ids = new Vector<String>();
		for (DownItem item : data) {
			ids.add(item.chapter_id);
		}
		return ids;
	}

	/**
	 * Removes the rows of this chapter id.
	 */
	public void delete(String id) {
		// Iterator.remove keeps the walk valid while every matching row is removed.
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflator.inflate(R.layout.downloaded_chapter_item, null);
			holder.txt_name = (TextView) convertView.findViewById(R.id.name);
			holder.delete = (Button) convertView.findViewById(R.id.delete_s);
			// The listener is made once per inflated row; name reads the data list when touched,
			// so it follows the row's latest position tag.
			holder.delete.setOnTouchListener(new DeleteTouchListener() {
				String name(int position) {
					return getItem(position).chapter_Name;
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt_name.setText(bean.chapter_Name);
		if (position == selected) {
			// ARGB colours: opaque red for the selected row, opaque light grey for the others.
			holder.txt_name.setTextColor(0xffff0000);
		} else {
			holder.txt_name.setTextColor(0xfff0f0f0);
		}
		// The tag is set on every bind because a recycled row may have shown another position
		// before.
		holder.delete.setTag(Integer.valueOf(position));
		return convertView;
	}

	class ViewHolder {
		TextView txt_name;
		Button delete;
	}
}
