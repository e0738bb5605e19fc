/*
 * Lists favourites with the chapter name above the book name and shows the row being played in
 * red. The delete button goes through DeleteTouchListener, which asks about the chapter name of
 * the row's tagged position. setList keeps the caller's list, so delete and clear change it
 * directly. The inflater comes from LogicFace.currentActivity, so that field must be set before
 * construction.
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
import com.milelio.fenghuangting.ui.bean.FavInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @Title：FavAdapter
 * @Description:收藏列表的adapter
 */
public class FavAdapter extends BaseAdapter {
	private List<FavInfo> data = new ArrayList<FavInfo>();
	LayoutInflater inflator = null;
	/**
	 * The row being played; -1 means none.
	 */
	private int selected = -1;

	public FavAdapter() {
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Takes effect on the next redraw of the list.
	 */
	public void setSelected(int selected) {
		this.selected = selected;
	}

	public void setList(List<FavInfo> list) {
		data = list;
	}

	/**
	 * Removes the rows of this chapter id.
	 */
	public void delete(String id) {
		// Iterator.remove keeps the walk valid while every row with a matching chapter id is
		// removed.
		Iterator<FavInfo> it = data.iterator();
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

	public FavInfo getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FavInfo bean = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflator.inflate(R.layout.fav_item, null);
			holder.txt_name = (TextView) convertView.findViewById(R.id.name);
			holder.txt_detail = (TextView) convertView.findViewById(R.id.detail);
			holder.delete = (Button) convertView.findViewById(R.id.delete_s);
			// The listener is made once per inflated row and reads the data list at touch time.
			holder.delete.setOnTouchListener(new DeleteTouchListener() {
				String name(int position) {
					return getItem(position).chapter_name;
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt_name.setText(bean.chapter_name);
		holder.txt_detail.setText(bean.book_name);
		if (position == selected) {
			// ARGB colours: opaque red for the selected row, opaque light grey for the others.
			holder.txt_name.setTextColor(0xffff0000);
		} else {
			holder.txt_name.setTextColor(0xfff0f0f0);
		}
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
