/*
 * Plays the downloaded chapters of one book. It filters LogicFace's shared download list by the
 * book id from the Intent and turns each match into an AudioInfo in a Playlist, which it hands to
 * the shared PlayerEngine. The field index is the picked row, -1 when there is none, and isLoading
 * blocks new play requests until the engine listener reports a start, a stop or an error. The
 * first pick opens the playlist through initMusic, and later picks only choose a position.
 * onLeftClick deletes one row by position or, for value -1, every row.
 */
package com.milelio.fenghuangting.ui.activity.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.MusicSceneRecoverManager;
import com.milelio.fenghuangting.logic.PageManager;
import com.milelio.fenghuangting.media.PlayerEngine;
import com.milelio.fenghuangting.media.PlayerEngineListener;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.adapter.DownloadedChapterAdapter;
import com.milelio.fenghuangting.ui.bean.AudioInfo;
import com.milelio.fenghuangting.ui.bean.DownItem;
import com.milelio.fenghuangting.ui.bean.Playlist;
import com.milelio.fenghuangting.ui.dialog.ChooseDialog;
import com.milelio.fenghuangting.ui.dialog.ChooseDialogListener;
import com.milelio.fenghuangting.util.FileHelper;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DownloadedListActivity extends Activity implements AdapterView.OnItemClickListener, ChooseDialogListener {

	private ListView list;
	private Button pre_chapter;
	private Button reset_chapter;
	private Button next_chapter;
	private Button startAndPauseButton;
	private TextView positin_time;
	private TextView total_time;
	private ProgressBar waitingBar;
	private SeekBar seekBar;
	private DownloadedChapterAdapter adapter;
	private Playlist playList;
	private Button delete;

	/**
	 * Set by play requests and cleared by onTrackStart, onTrackStop and onTrackStreamError; while
	 * true, row clicks, next, prev, play and seek drags do nothing.
	 */
	public boolean isLoading;
	/**
	 * Picked row, or -1 when none; the buttons and seek bar show play_error while it is -1.
	 */
	private int index = -1;

	/**
	 * Seek target in the same units as onTrackProgress; it is set while dragging and sent to
	 * seekTo when the drag ends.
	 */
	private int currentProgress = 0;

	private String name = "";
	/**
	 * Book id from the Intent; it filters the download list in onResume and is compared with the
	 * id of each new intent.
	 */
	private String id = "";

	/**
	 * True until initMusic has opened this playlist in the engine; clear sets it back to true.
	 */
	private boolean isFirst = true;

	/**
	 * Engine callbacks that keep the button, waiting bar, time labels and seek bar in step with
	 * playback; initMusic and restore register it with LogicFace.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackStart() {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton.setBackgroundResource(R.drawable.pause_unfocus);
		}

		@Override
		public void onTrackStop() {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
		}

		@Override
		public void onTrackPause() {
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
		}

		@Override
		public void onTrackChanged(Playlist playlistEntry) {

		}

		@Override
		public void onTrackBuffering(int percentage) {
		}

		@Override
		public void onTrackProgress(int progress, int total) {
			// While a track loads, the seek bar is held at 0 of 0, so progress is shown only once
			// loading has ended.
			if (!isLoading) {

				seekBar.setMax(total);
				positin_time.setText(Util.longTimeToString(progress));
				total_time.setText(Util.longTimeToString(total));
				seekBar.setProgress(progress);
			} else {
				seekBar.setMax(0);
				seekBar.setProgress(0);
			}
		}

		@Override
		public void onTrackStreamError(int what) {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);

		}

		@Override
		public void onSelected(int position) {
			// The engine reports the chosen position here. The row is highlighted and scrolled to,
			// the labels reset, and the id recorded for scene recovery; the waiting bar stays
			// until onTrackStart or an error hides it.
			index = position;
			isLoading = true;
			waitingBar.setVisibility(View.VISIBLE);
			startAndPauseButton.setVisibility(View.INVISIBLE);
			positin_time.setText(R.string.chapter_time);
			total_time.setText(R.string.chapter_time);
			adapter.setSelected(position);
			adapter.notifyDataSetChanged();
			// A failed lookup is only logged, so the UI changes above still stand.
			try {
				MusicSceneRecoverManager.getInstance().setPlayingId(playList.getInfo(position).audio_id);
			} catch (Exception e) {
				e.printStackTrace();
			}

			list.setSelection(position);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fav_list);
		LogicFace.currentActivity = this;
		initView();
		initData();

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		LogicFace.currentActivity = DownloadedListActivity.this;
		String bid = intent.getStringExtra("id");
		// A new intent for the same book keeps the current state; onResume, which follows,
		// refreshes the rows.
		if (!id.equals(bid)) {
			initNewData(intent);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		LogicFace.currentActivity = DownloadedListActivity.this;
		// Rebuilt on every resume from LogicFace's shared data, keeping only this book's items.
		// Adapter rows and playlist entries come from the same filtered list, so row i and
		// playlist position i are always the same chapter.
		List<DownItem> data = new ArrayList<DownItem>();
		List<DownItem> temp_data = LogicFace.getInstance().data;
		Iterator<DownItem> it = temp_data.iterator();
		while (it.hasNext()) {
			DownItem item = it.next();
			if (item.bookId.equals(id)) {
				data.add(item);
			}
		}
		adapter.setList(data);
		adapter.setSelected(index);
		playList.clear();
		int len = data.size();
		for (int i = 0; i < len; i++) {
			AudioInfo temp = new AudioInfo();
			temp.audio_id = data.get(i).chapter_id;
			temp.name = data.get(i).chapter_Name;
			temp.path = data.get(i).url;
			temp.title_name = data.get(i).bookName;
			temp.id = data.get(i).bookId;
			temp.number = data.get(i).chapter_number;
			temp.type = 1;
			playList.add(temp);
		}
		adapter.notifyDataSetChanged();
		// The engine's state is taken over only when PageManager says the download page of this
		// same book was last playing; otherwise the screen waits for a row click.
		if (PageManager.getInstance().getPageType() == FusionCode.TAG_DOWNPAGE
				&& PageManager.getInstance().getBId().equals(id)) {

			restore();
		}
	}

	/**
	 * 初始化页面控件
	 */
	private void initView() {

		list = (ListView) this.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		pre_chapter = (Button) this.findViewById(R.id.pre_object);
		reset_chapter = (Button) this.findViewById(R.id.reset_object);
		startAndPauseButton = (Button) this.findViewById(R.id.play_object);
		next_chapter = (Button) this.findViewById(R.id.next_object);
		positin_time = (TextView) this.findViewById(R.id.position);
		total_time = (TextView) this.findViewById(R.id.length);
		waitingBar = (ProgressBar) this.findViewById(R.id.loading);
		seekBar = (SeekBar) this.findViewById(R.id.seekBar);
		delete = (Button) this.findViewById(R.id.delete_all);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		// Reads the name and id, wires the buttons to the listener fields, and adds a footer. The
		// footer button stops playback, resets this screen and opens ChapterListActivity for the
		// same book with isSecondList set.
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		TextView title = (TextView) findViewById(R.id.list_title);
		title.setText(name);
		id = intent.getStringExtra("id");
		adapter = new DownloadedChapterAdapter();
		pre_chapter.setOnClickListener(preListener);
		reset_chapter.setOnClickListener(stopListener);
		next_chapter.setOnClickListener(nextListener);
		startAndPauseButton.setOnClickListener(playListener);
		delete.setOnClickListener(deleteListener);
		setSeekBarListener();
		playList = new Playlist();
		View bottom = LayoutInflater.from(this).inflate(R.layout.downloaded_bottom, null);
		Button more = (Button) bottom.findViewById(R.id.more);
		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getPlayEngine().stop();
				clear();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", name);
				map.put("id", id);
				map.put("isSecondList", "1");
				Util.startActivity(DownloadedListActivity.this, ChapterListActivity.class, map);
			}
		});
		// The footer is added before setAdapter, since older ListView versions throw when
		// addFooterView comes after it.
		list.addFooterView(bottom);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	private void initNewData(Intent intent) {

		// Another book: nothing is picked on this screen yet.
		clear();
		// Repeats initData's wiring for the new book with a fresh adapter and playlist; no second
		// footer is added, and the one from initData stays on the ListView.
		name = intent.getStringExtra("name");
		TextView title = (TextView) findViewById(R.id.list_title);
		title.setText(name);
		id = intent.getStringExtra("id");
		adapter = new DownloadedChapterAdapter();
		pre_chapter.setOnClickListener(preListener);
		reset_chapter.setOnClickListener(stopListener);
		next_chapter.setOnClickListener(nextListener);
		startAndPauseButton.setOnClickListener(playListener);
		delete.setOnClickListener(deleteListener);
		setSeekBarListener();
		playList = new Playlist();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	private void setSeekBarListener() {

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// A drag counts only with a row picked, nothing loading and a time shown; "--:--"
				// is the text clear writes before anything has played.
				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					if (!isLoading && !positin_time.getText().equals("--:--")) {
						// Only moves made by the user change the target, so setProgress calls from
						// onTrackProgress are ignored.
						if (fromUser) {
							currentProgress = progress;
							positin_time.setText(Util.longTimeToString(progress));
						}
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					if (!isLoading && !positin_time.getText().equals("--:--")) {
						// The timer is removed and playback paused so progress updates do not
						// fight the drag. onStopTrackingTouch then seeks to the last user-set
						// value, or to where the thumb was if it is not moved.
						currentProgress = seekBar.getProgress();
						getPlayEngine().removeTimeTask();
						getPlayEngine().pause();
					}
				}
			}

			public void onStopTrackingTouch(SeekBar seekBar) {

				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					if (!isLoading && !positin_time.getText().equals("--:--")) {
						getPlayEngine().seekTo(currentProgress);
					}
				}
			}
		});

	}

	/**
	 * 首次播放时载入播放列表并播放指定章节
	 * 
	 * @param position
	 */
	private void initMusic(int position) {

		// Resets LogicFace's seek flag and target before a new playlist is opened.
		LogicFace.getInstance().isSeek_to = false;
		LogicFace.getInstance().to_position = 0;
		isFirst = false;
		if (playList != null) {
			getPlayEngine().removeTimeTask();
			// The engine is stopped and the saved playing book, id and index are overwritten
			// before this playlist replaces whatever was open. The listener is attached only after
			// that, and the position is chosen last.
			getPlayEngine().stop();
			LogicFace.getInstance().savePlayingBookId("");
			LogicFace.getInstance().savePlayingId("");
			LogicFace.getInstance().savePlayingIndex("1");
			getPlayEngine().openPlaylist(playList, FusionCode.TAG_DOWNPAGE);
			LogicFace.getInstance().setPlayerEngineListener(mPlayerEngineListener);
			PageManager.getInstance().saveChapterData(id, name);
			MusicSceneRecoverManager.getInstance().setPlayingId(playList.getInfo(position).audio_id);
			getPlayEngine().choose(position);
		}
	}

	/**
	 * Fetched from LogicFace on each call, not cached.
	 */
	private PlayerEngine getPlayEngine() {

		return LogicFace.getInstance().getPlayerEngineInterface();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

		if (view != null) {
			// Clicking the row already picked, or any row while a track loads, does nothing. The
			// first click opens the playlist through initMusic; later clicks reuse the open
			// playlist and reset the seek bar before choosing.
			if (index != position) {
				if (!isLoading) {
					isLoading = true;
					index = position;
					if (isFirst) {
						adapter.setSelected(index);
						adapter.notifyDataSetChanged();
						initMusic(position);
					} else {

						seekBar.setProgress(0);
						seekBar.setMax(0);
						getPlayEngine().removeTimeTask();
						PageManager.getInstance().saveChapterData(id, name);
						MusicSceneRecoverManager.getInstance().setPlayingId(playList.getInfo(position).audio_id);
						getPlayEngine().choose(position);
					}
				}
			}
		}
	}

	/**
	 * 点击下一集事件响应
	 */

	View.OnClickListener nextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (index == -1) {
				ToastUtil.showShotToast(R.string.play_error);
			} else {
				if (!isLoading) {
					isLoading = true;
					// The last row is adapter.getCount() - 1. For example, with 5 chapters and
					// index 4, next_error shows and isLoading is cleared again.
					if (index < adapter.getCount() - 1) {
						index++;
						getPlayEngine().removeTimeTask();
						PageManager.getInstance().saveChapterData(id, name);
						getPlayEngine().next();
					} else {
						isLoading = false;
						ToastUtil.showShotToast(R.string.next_error);
					}
				}
			}

		}
	};

	/**
	 * 点击上一集事件响应
	 */
	View.OnClickListener preListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (index == -1) {
				ToastUtil.showShotToast(R.string.play_error);
			} else {
				if (!isLoading) {
					// Index 0 has no earlier chapter, so pre_error is shown instead.
					if (index > 0) {
						index--;
						getPlayEngine().removeTimeTask();
						PageManager.getInstance().saveChapterData(id, name);
						getPlayEngine().prev();
					} else {
						isLoading = false;
						ToastUtil.showShotToast(R.string.pre_error);
					}
				}
			}
		}
	};

	/**
	 * 点击停止事件响应
	 */
	View.OnClickListener stopListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (index == -1) {
				ToastUtil.showShotToast(R.string.play_error);
			} else {
				if (waitingBar.getVisibility() == View.VISIBLE || waitingBar.getVisibility() == View.INVISIBLE
						&& !positin_time.getText().equals("--:--")) {
					// The timer is removed first, the button, labels and seek bar go back to their
					// empty state, and the engine is stopped last.
					getPlayEngine().removeTimeTask();
					startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
					positin_time.setText(R.string.chapter_time);
					total_time.setText(R.string.chapter_time);
					seekBar.setMax(0);
					seekBar.setProgress(0);
					getPlayEngine().stop();
				}
			}
		}

	};

	/**
	 * 点击播放、暂停事件响应
	 */
	View.OnClickListener playListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (index == -1) {
				ToastUtil.showShotToast(R.string.play_error);
			} else {
				if (!isLoading) {
					// A playing engine is paused. Otherwise, "--:--" means nothing has played
					// since clear, so the waiting bar shows and the playing id is saved before
					// play. Any other label resumes playback with the button left visible.
					if (getPlayEngine().isPlaying()) {
						getPlayEngine().pause();
					} else {
						isLoading = true;
						if (positin_time.getText().equals("--:--")) {
							waitingBar.setVisibility(View.VISIBLE);
							startAndPauseButton.setVisibility(View.INVISIBLE);
							PageManager.getInstance().saveChapterData(id, name);
							MusicSceneRecoverManager.getInstance().setPlayingId(playList.getInfo(index).audio_id);
							getPlayEngine().play();
						} else {
							waitingBar.setVisibility(View.INVISIBLE);
							startAndPauseButton.setVisibility(View.VISIBLE);
							getPlayEngine().play();
						}
					}

				}
			}
		}
	};

	/**
	 * 点击删除全部事件响应
	 */
	View.OnClickListener deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Passing -1 as the dialog value marks a delete-all, which onLeftClick reads back.
			new ChooseDialog(LogicFace.currentActivity, R.style.custom_dialog, "确定清空所有数据？", -1, DownloadedListActivity.this)
					.show();
		}
	};

	/*********
	 * 删除对话框确认
	 */
	@Override
	public void onLeftClick(int value) {
		if (value == -1) {
			// Every id the adapter holds is removed from the database, and its file from the
			// download folder. Playback stops only if a row was picked, and PageManager's download
			// state is reset before the screen closes.
			Vector<String> ids = adapter.getIDs();
			DownloadManager.getInstance().delAllDownloadedFromDb(ids);
			int size = ids.size();
			for (int i = 0; i < size; i++) {
				// 删除文件
				FileHelper.deleteDownloadFile(FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH + ids.get(i));
			}
			adapter.clear();

			if (index != -1) {
				getPlayEngine().stop();
				LogicFace.getInstance().service.removeNotify();
			}
			PageManager.getInstance().resetDown();
			finish();
		} else {
			// Single delete: the database row and the file go first, then the adapter entry,
			// matched by chapter id.
			String chapterId = adapter.getItem(value).chapter_id;
			DownloadManager.getInstance().delDownloadedFromDb(chapterId);
			// 删除文件
			FileHelper.deleteDownloadFile(FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH + chapterId);
			adapter.delete(chapterId);

			if (adapter.getCount() > 0) {
				// With rows left, the playlist drops the same position and is reopened in the
				// engine. The controls go back to their empty state, and playback stops if a row
				// was picked.
				getPlayEngine().removeTimeTask();
				playList.delete(value);
				// The rows after the deleted one move up, and so does the one picked; a deleted
				// last row leaves the new last one picked.
				if (value < index || index == adapter.getCount()) {
					// For example, rows 0 to 4 with index 2: deleting row 1 gives index 1. With
					// index 4, deleting row 4 leaves a count of 4, so index 4 matches and becomes
					// 3.
					index--;
					playList.setSelected(index);
				}
				adapter.setSelected(index);
				getPlayEngine().openPlaylist(playList, FusionCode.TAG_DOWNPAGE);
				startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
				positin_time.setText(R.string.chapter_time);
				total_time.setText(R.string.chapter_time);
				seekBar.setMax(0);
				seekBar.setProgress(0);

				if (index != -1) {
					getPlayEngine().stop();
					LogicFace.getInstance().service.removeNotify();
				}
			} else {
				// The last row was deleted: stop if a row was picked, reset PageManager's download
				// state and close.
				if (index != -1) {
					getPlayEngine().stop();
					LogicFace.getInstance().service.removeNotify();
				}
				PageManager.getInstance().resetDown();
				finish();
			}
			// 删除文件，修改下载列表数据，如果还有数据，更新列表，如果没有数据，则退回上层
		}
		// Runs on every branch, including after finish.
		adapter.notifyDataSetChanged();
	}

	private void restore() {

		// Reopens this playlist and finds the saved playing id in it. If the id is not found,
		// index falls back to 0 and the engine is stopped with no listener attached. Otherwise the
		// row is highlighted, the button matches the engine's state and the listener is attached
		// again.
		getPlayEngine().openPlaylist(playList, FusionCode.TAG_DOWNPAGE);
		index = playList.getIndex(MusicSceneRecoverManager.getInstance().getPlayingId());

		if (index == -1) {
			index = 0;
			getPlayEngine().stop();
		} else {
			playList.setSelected(index);
			adapter.setSelected(index);
			adapter.notifyDataSetChanged();
			list.setSelection(index);
			if (getPlayEngine().isPlaying()) {
				startAndPauseButton.setBackgroundResource(R.drawable.pause_unfocus);
			} else {
				startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
			}
			LogicFace.getInstance().setPlayerEngineListener(mPlayerEngineListener);
		}
	}

	private void clear() {

		// Returns the screen to having no selection. isFirst is set so the next click reopens the
		// playlist, and the labels read "--:--", which the handlers take to mean nothing has
		// played. index is set to -1 and the seek bar is emptied.
		isFirst = true;
		positin_time.setText("--:--");
		total_time.setText("--:--");
		index = -1;
		seekBar.setProgress(0);
		seekBar.setMax(0);

	}
}
