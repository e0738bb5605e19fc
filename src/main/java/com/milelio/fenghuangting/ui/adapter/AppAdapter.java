/*
 * Binds the recommended-app list: each row shows an AppInfo's name, its description and an icon
 * bitmap taken from ImageManager. The inflater comes from LogicFace.currentActivity, so that field
 * must be set before this adapter is built.
 */
package com.milelio.fenghuangting.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.ImageManager;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.bean.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title：AppAdapter
 * @Description:推荐应用列表的adapter
 */
public class AppAdapter extends BaseAdapter {
	/**
	 * setList swaps in the caller's list without copying it; the rows change only after the caller
	 * notifies the list view.
	 */
	private List<AppInfo> data = new ArrayList<AppInfo>();
	LayoutInflater inflator = null;

	public AppAdapter() {
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(List<AppInfo> list) {
		data = list;
	}

	public int getCount() {
		return data.size();
	}

	public AppInfo getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppInfo bean = getItem(position);
		ViewHolder holder;
		// A new row is inflated and its views are looked up once; recycled rows get those views
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent means the layout parameters of the row's root are not
			// applied.
			convertView = inflator.inflate(R.layout.app_item, null);
			holder.img_icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.txt_name = (TextView) convertView.findViewById(R.id.name);
			holder.txt_desc = (TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt_name.setText(bean.name);
		holder.txt_desc.setText(bean.description);
		// Empty until ImageManager holds the icon; AppActivity redraws the rows when it arrives.
		holder.img_icon.setImageBitmap(ImageManager.getInstance().getBitmap(bean.icon));
		return convertView;
	}

	class ViewHolder {
		ImageView img_icon;
		TextView txt_name;
		TextView txt_desc;
	}
}
