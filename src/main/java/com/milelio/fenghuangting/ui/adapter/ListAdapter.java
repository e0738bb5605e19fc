/*
 * Binds a list of FirstListBean names, one text view per row, and shows the row at index in red
 * and the others in light grey. setList keeps the caller's list without copying it, and setIndex
 * takes effect on the next redraw. The inflater comes from LogicFace.currentActivity, so that
 * field must be set before construction.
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
import com.milelio.fenghuangting.ui.bean.FirstListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title：ListAdapter
 * @Description:分类列表和更多菜单的adapter,每行显示名称
 */
public class ListAdapter extends BaseAdapter {
	private List<FirstListBean> data = new ArrayList<FirstListBean>();
	LayoutInflater inflator = null;
	/**
	 * -1 means no row is highlighted.
	 */
	private int index = -1;

	/**
	 * The rows look the same for the top level (true) and the other lists (false).
	 */
	public ListAdapter(boolean first) {
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setIndex(int selected) {
		this.index = selected;
	}

	public void setList(List<FirstListBean> list) {
		data = list;
	}

	public int getCount() {
		return data.size();
	}

	public FirstListBean getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FirstListBean bean = getItem(position);
		ViewHolder holder;
		// A new row is inflated and its text view looked up once; recycled rows get it back from
		// the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflator.inflate(R.layout.list_item, null);
			holder.txt_name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt_name.setText(bean.name);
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
	}
}
