/*
 * Adapter for rows of books showing cover, name, description and rating, with a per-row play or
 * pause button when built with needPlayStatus true. getView reuses rows through a ViewHolder,
 * takes the cover from ImageManager's cache or a default image, draws the selected row in red and,
 * in play mode, picks the button state from BookStatusManager. The button's touch listener finds
 * its row through the position stored as the button's tag, compares that book's id with the
 * playing id in LogicFace, and then toggles the shared PlayerEngine or asks the current
 * BookListActivity to start that book.
 */
package com.milelio.fenghuangting.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.ImageManager;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.online.BookStatusManager;
import com.milelio.fenghuangting.media.PlayerEngine;
import com.milelio.fenghuangting.ui.activity.online.BookListActivity;
import com.milelio.fenghuangting.ui.bean.BookItem;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title：BookAdapter
 * @Description:图书的adapter
 */
public class BookAdapter extends BaseAdapter {
	private List<BookItem> data = new ArrayList<BookItem>();
	LayoutInflater inflator = null;
	/**
	 * -1 means no row is highlighted.
	 */
	int index = -1;
	boolean needPlay;

	public BookAdapter(boolean needPlayStatus) {
		// Needs LogicFace.currentActivity to be set before construction; getView inflates rows
		// with the parent's context instead.
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		needPlay = needPlayStatus;
	}

	public void setIndex(int selected) {
		this.index = selected;
	}

	public void setList(List<BookItem> list) {
		// Keeps the given list itself, so later add and clear calls change the caller's list.
		data = list;
	}

	public void add(List<BookItem> list) {
		// Appends a page of results; the caller must call notifyDataSetChanged afterwards.
		data.addAll(list);
	}

	public void clear() {
		data.clear();
	}

	public int getCount() {
		return data.size();
	}

	public BookItem getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final BookItem bean = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.book_item, null);
			holder.operation = ((Button) convertView.findViewById(R.id.list_op));
			holder.txt_name = ((TextView) convertView.findViewById(R.id.name));
			holder.txt_desc = ((TextView) convertView.findViewById(R.id.desc));
			holder.img_cover = ((ImageView) convertView
					.findViewById(R.id.cover));
			holder.star = (RatingBar) convertView.findViewById(R.id.rating);
			// The listener is attached only when a row view is first created; because it reads the
			// position from the tag set at the end of getView, a recycled row acts on the book it
			// currently shows.
			if (needPlay) {
				holder.waiting = ((ProgressBar) convertView
						.findViewById(R.id.loading));
				holder.operation.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						Integer temp = (Integer) v.getTag();
						BookItem bean = getItem(temp);
						if (bean != null) {
							// Pressing only swaps in the focused image; playback changes happen on
							// release.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								Button b = (Button) v;
								if (LogicFace.getInstance().getPlayingBookId()
										.equals(bean.id)) {
									if(getPlayEngine().isPlaying())
										b.setBackgroundResource(R.drawable.book_list_pause_focus);
									else
										b.setBackgroundResource(R.drawable.book_list_play_focus);
								}else{
									b.setBackgroundResource(R.drawable.book_list_play_focus);
								}
							}
							if (event.getAction() == MotionEvent.ACTION_UP) {
								Button b = (Button) v;
								// In play mode this adapter relies on the front activity being a
								// BookListActivity.
								BookListActivity act = (BookListActivity) LogicFace.currentActivity;
								if (LogicFace.getInstance().getPlayingBookId()
										.equals(bean.id)) {
									// For the book already loaded, the image shows the next
									// action: pausing switches to the play image, resuming to the
									// pause image.
									if (getPlayEngine().isPlaying()) {
										b.setBackgroundResource(R.drawable.book_list_play_unfocus);
										getPlayEngine().pause();
									} else {
										b.setBackgroundResource(R.drawable.book_list_pause_unfocus);
										getPlayEngine().play();
									}

								} else {
									b.setBackgroundResource(R.drawable.book_list_play_unfocus);
									// Another book is handed to the activity with its row
									// position, id and name.
									act.startOP(temp, bean.id, bean.name);
								}
							}
						}
						// Returning false lets the button still run its normal touch and click
						// handling.
						return false;
					}
				});
			} else {
				holder.operation.setVisibility(View.INVISIBLE);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt_name.setText(bean.name);
		// The score string is parsed as a float for the star rating.
		holder.star.setRating(Float.parseFloat(bean.score));
		holder.txt_desc.setText(bean.content);
		Bitmap bm = ImageManager.getInstance().getBitmap(bean.img_url);
		if (bm != null) {
			holder.img_cover.setImageBitmap(bm);
		} else {
			holder.img_cover.setImageResource(R.drawable.book_default);
		}
		if (index == position) {
			holder.txt_name.setTextColor(0xffff0000);
		} else {
			holder.txt_name.setTextColor(0xfff0f0f0);
		}
		if (needPlay) {
			// Status 0 shows the spinner in place of the button, 1 the pause image, and 2 or any
			// other value the play image.
			int status = BookStatusManager.getInstance().getStatus(bean.id);
			switch (status) {
			case 0:// 显示等待进度
				holder.operation.setVisibility(View.INVISIBLE);
				holder.waiting.setVisibility(View.VISIBLE);
				break;
			case 1:// 显示暂停
				holder.operation
						.setBackgroundResource(R.drawable.book_list_pause_unfocus);
				holder.operation.setVisibility(View.VISIBLE);
				holder.waiting.setVisibility(View.INVISIBLE);
				break;
			case 2:// 显示播放
				holder.operation
						.setBackgroundResource(R.drawable.book_list_play_unfocus);
				holder.operation.setVisibility(View.VISIBLE);
				holder.waiting.setVisibility(View.INVISIBLE);
				break;
			default:// 默认显示播放
				holder.operation
						.setBackgroundResource(R.drawable.book_list_play_unfocus);
				holder.operation.setVisibility(View.VISIBLE);
				holder.waiting.setVisibility(View.INVISIBLE);
				break;
			}

			// Stored on every bind so the touch listener resolves the row now shown, not the one
			// the view was created for.
			holder.operation.setTag(Integer.valueOf(position));
		}
		return convertView;
	}

	class ViewHolder {
		ImageView img_cover;
		TextView txt_name;
		TextView txt_desc;
		Button operation;
		ProgressBar waiting;
		RatingBar star;
	}

	private PlayerEngine getPlayEngine() {
		return LogicFace.getInstance().getPlayerEngineInterface();
	}
}
