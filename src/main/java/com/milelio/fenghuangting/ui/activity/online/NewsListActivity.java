/*
 * Shows one news category as a list of audio items and drives their playback through the shared
 * player engine. The intent supplies the title and category id, NewsListManager fetches the list,
 * and its reply reaches the handler, which builds a Playlist of AudioInfo entries and fills the
 * adapter. The first item tap opens that playlist in the engine and registers the player listener.
 * Later taps, prev/next, stop, play and the seek bar then act on the engine, while the listener's
 * callbacks update buttons, times and selection. The buttons and seek bar are gated by isNetError,
 * isLoading and index so they do nothing while a track loads or before the list has arrived.
 */
package com.milelio.fenghuangting.ui.activity.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.online.NewsListManager;
import com.milelio.fenghuangting.media.PlayerEngine;
import com.milelio.fenghuangting.media.PlayerEngineListener;
import com.milelio.fenghuangting.ui.adapter.NewsAdapter;
import com.milelio.fenghuangting.ui.bean.AudioInfo;
import com.milelio.fenghuangting.ui.bean.NewsBean;
import com.milelio.fenghuangting.ui.bean.Playlist;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.List;

public class NewsListActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView list;
	private Button pre_chapter;// 上一课
	private Button reset_chapter;// 停止
	private Button startAndPauseButton;// 播放与暂停
	private Button next_chapter;// 下一课
	private TextView positin_time;
	private TextView total_time;
	private ProgressBar waitingBar; // 等待窗
	private SeekBar seekBar;
	private NewsAdapter adapter;

	/**
	 * Position of the selected item, valid for both the adapter and playList since both are built
	 * in the same order; -1 means nothing has been chosen yet, which the controls report as a play
	 * error.
	 */
	private int index = -1;
	/**
	 * Set when a track change or play begins; only the listener's start, stop and stream-error
	 * callbacks clear it again.
	 */
	private boolean isLoading; // 正在加载时不能操作
	/**
	 * Starts true so the buttons and seek bar stay inert until the list reply arrives; a network
	 * error sets it back.
	 */
	private boolean isNetError = true; // TRUE为错误
	/**
	 * Thumb position that onStopTrackingTouch passes to seekTo.
	 */
	private int currentProgress = 0;

	private String name = "";
	private String id = "";

	/**
	 * True until the first item tap, which goes through initMusic to open the playlist in the
	 * engine; later taps only call choose.
	 */
	private boolean isFirst = true;
	private Playlist playList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		LogicFace.currentActivity = this;
		initView();
		initData();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Returning from another screen makes this activity the current one again.
		LogicFace.currentActivity = this;
	}


	private void initView() {
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		pre_chapter = (Button) findViewById(R.id.pre_object);
		reset_chapter = (Button) findViewById(R.id.reset_object);
		startAndPauseButton = (Button) findViewById(R.id.play_object);
		next_chapter = (Button) findViewById(R.id.next_object);
		positin_time = (TextView) findViewById(R.id.position);
		total_time = (TextView) findViewById(R.id.length);
		waitingBar = (ProgressBar) findViewById(R.id.loading);
		seekBar = (SeekBar) findViewById(R.id.seekBar);

		pre_chapter.setOnClickListener(preListener);
		reset_chapter.setOnClickListener(stopListener);
		next_chapter.setOnClickListener(nextListener);
		startAndPauseButton.setOnClickListener(playListener);
		setSeekBarListener();
		// Registered before initData requests the list, so the reply is delivered to this handler.
		NewsListManager.getInstance().registerHandler(handler);

	}


	private void initData() {
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		id = intent.getStringExtra("id");

		TextView title = (TextView) findViewById(R.id.list_title);
		title.setText(name);

		adapter = new NewsAdapter();
		// The reply comes back as a message to handler; the adapter stays empty until then.
		NewsListManager.getInstance().getNewsList();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}


	/**
	 * 设置SeekBar监听事件
	 */
	private void setSeekBarListener() {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!isNetError) {
					if (index != -1) {
						// A position text of "--:--" is taken to mean no track timing is shown
						// yet, so drags are ignored then.
						if (!isLoading && !positin_time.getText().equals("--:--")) {
							if (fromUser) {
								// User drags are remembered; onStopTrackingTouch seeks to this
								// value.
								currentProgress = progress;
								positin_time.setText(Util.longTimeToString(progress));
							}
						}
					} else {
						ToastUtil.showShotToast(R.string.play_error);
					}
				}
			}


			public void onStartTrackingTouch(SeekBar seekBar) {
				if (!isNetError) {
					if (index != -1) {
						if (!isLoading && !positin_time.getText().equals("--:--")) {
							// The timer task and playback stop while dragging, so progress
							// callbacks do not pull the thumb away from the finger. A release
							// without a drag seeks to where the thumb is.
							currentProgress = seekBar.getProgress();
							getPlayEngine().removeTimeTask();
							getPlayEngine().pause();
						}
					} else {
						ToastUtil.showShotToast(R.string.play_error);
					}
				}

			}


			public void onStopTrackingTouch(SeekBar seekBar) {
				if (!isNetError) {
					if (index != -1) {
						if (!isLoading && !positin_time.getText().equals("--:--")) {
							getPlayEngine().seekTo(currentProgress);
						}
					} else {
						ToastUtil.showShotToast(R.string.play_error);
					}
				}
			}
		});
	}


	private Handler handler = new Handler() {

		private List<NewsBean> list;


		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;

			switch (what) {
				case FusionCode.RETURN_JSONOBJECT:
				// Each bean becomes an AudioInfo carrying the category name and id from the
				// intent, type 0 and price "0"; the playlist keeps the list's order so one index
				// serves both.
				list = NewsListManager.getInstance().parseList(obj);
				if (list.size() != 0) {
					playList = new Playlist();
					int len = list.size();
					for (int i = 0; i < len; i++) {
						AudioInfo temp = new AudioInfo();
						temp.audio_id = list.get(i).id;
						temp.name = list.get(i).name;
						temp.path = list.get(i).url;
						temp.title_name = name;
						temp.type = 0;
						temp.id = id;
						temp.price = "0";

						playList.add(temp);
					}
					// restore only marks the selected index on the adapter, so it can run before
					// the adapter receives the list.
					onLoad();
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
				NewsListManager.getInstance().closeProgressDialog();
				// Cleared even when the list came back empty; the controls then report a play
				// error through index -1 rather than staying silent.
				isNetError = false;
				break;

				case FusionCode.NETWORK_ERROR:
				case FusionCode.NETWORK_TIMEOUT_ERROR:
				// Every network failure re-disables the controls and closes the manager's progress
				// dialog.
				isNetError = true;
				NewsListManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		}
	};


	private void onLoad() {
		// If the saved playing category id equals this screen's id, playback state is reattached
		// at once instead of waiting for a tap.
		if (LogicFace.getInstance().getPlayingNewsId().equals(id)) {
			if (playList != null) {
				restore();
			}
		}
	}


	/**
	 * 加载UI的监听事件
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		public void onTrackBuffering(int percent) {
		}


		public void onTrackChanged(Playlist playlistEntry) {
		}


		/**
		 * 加载播放时间进度
		 */
		public void onTrackProgress(int curPosition, int countTime) {
			// While a track is loading, progress updates zero the bar so the previous track's
			// times don't show.
			if (!isLoading) {
				seekBar.setMax(countTime);
				positin_time.setText(Util.longTimeToString(curPosition));
				total_time.setText(Util.longTimeToString(countTime));
				seekBar.setProgress(curPosition);
			} else {
				seekBar.setMax(0);
				seekBar.setProgress(0);
			}

		}


		public void onTrackStart() {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton.setBackgroundResource(R.drawable.pause_unfocus);
		}


		public void onTrackStop() {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
		}


		public void onTrackStreamError(int what) {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
			ToastUtil.showShotToast(R.string.connect_timeout);
		}


		public void onTrackPause() {
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
		}


		// Called when the engine moves to an item. It sets isLoading, which stays set until a
		// start, stop or stream-error callback arrives, blanks the times and saves the item's id
		// so restore can find it later.
		public void onSelected(int selectedIndex) {
			index = selectedIndex;
			isLoading = true;
			waitingBar.setVisibility(View.VISIBLE);
			startAndPauseButton.setVisibility(View.INVISIBLE);

			positin_time.setText(R.string.chapter_time);
			total_time.setText(R.string.chapter_time);
			seekBar.setMax(0);
			seekBar.setProgress(0);

			adapter.setSelected(selectedIndex);
			adapter.notifyDataSetChanged();
			LogicFace.getInstance().savePlayingId(adapter.getItem(selectedIndex).id);
			list.setSelection(selectedIndex);

		}
	};


	// 恢复信息
	private void restore() {
		// The playlist is reopened at 0, then the position and its selection come from the saved
		// playing id.
		getPlayEngine().openPlaylist(playList, 0);
		// getIndex looks up the saved audio id, and setSelected on the playlist keeps the engine's
		// selection in line with the adapter's.
		index = playList.getIndex(LogicFace.getInstance().getPlayingId());
		playList.setSelected(index);
		adapter.setSelected(index);
		adapter.notifyDataSetChanged();
		list.setSelection(index);

		// The button image follows the engine's actual state rather than assuming either.
		if (getPlayEngine().isPlaying()) {
			startAndPauseButton.setBackgroundResource(R.drawable.pause_unfocus);
		} else {
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
		}

		// The listener is attached last, after index and selection have been restored.
		LogicFace.getInstance().setPlayerEngineListener(mPlayerEngineListener);
	}


	private PlayerEngine getPlayEngine() {
		return LogicFace.getInstance().getPlayerEngineInterface();
	}


	/** 下一课 */
	View.OnClickListener nextListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!isNetError) {
				if (!isLoading) {
					isLoading = true;
					// Example with 5 items: at index 2, index becomes 3 and next() is called; at
					// index 4 the last-item toast shows; at -1 the play-error toast shows, and
					// isLoading is reset in both of those cases.
					if (index < adapter.getCount() - 1 && index >= 0) {
						index++;
						getPlayEngine().removeTimeTask();
						// Saving this category id lets onLoad reattach playback when this screen
						// is opened again.
						LogicFace.getInstance().savePlayingNewsId(id);
						getPlayEngine().next();
					} else if (index == adapter.getCount() - 1) {
						isLoading = false;
						ToastUtil.showShotToast(R.string.next_error);
					} else {
						isLoading = false;
						ToastUtil.showShotToast(R.string.play_error);
					}

				}
			}
		}
	};

	/** 上一课 */
	View.OnClickListener preListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!isNetError) {
				if (!isLoading) {
					isLoading = true;
					// Mirrors next: index 0 shows the first-item toast, -1 the play error, and
					// isLoading is reset in both.
					if (index > 0) {
						index--;
						getPlayEngine().removeTimeTask();
						LogicFace.getInstance().savePlayingNewsId(id);
						getPlayEngine().prev();
					} else if (index == 0) {
						isLoading = false;
						ToastUtil.showShotToast(R.string.pre_error);
					} else {
						isLoading = false;
						ToastUtil.showShotToast(R.string.play_error);
					}
				}
			}
		}
	};

	/** 停止播放 */
	View.OnClickListener stopListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!isNetError) {
				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					// Stop acts only while a track loads (waiting bar visible) or once times are
					// shown; an idle player still showing "--:--" is left alone.
					if (waitingBar.getVisibility() == View.VISIBLE || (waitingBar.getVisibility() == View.INVISIBLE && !positin_time.getText().equals("--:--")))
					{
						getPlayEngine().removeTimeTask();
						positin_time.setText(R.string.chapter_time);
						total_time.setText(R.string.chapter_time);
						seekBar.setMax(0);
						seekBar.setProgress(0);
						getPlayEngine().stop();
					}
				}
			}
		}
	};

	/**
	 * 播放/暂停 按钮监听事件
	 */
	View.OnClickListener playListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!isNetError) {
				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					if (!isLoading) {
						if (getPlayEngine().isPlaying() && !positin_time.getText().equals("--:--"))// 正在播放时,且不处于等待加载状态
						{
							getPlayEngine().pause();
						} else {
							// Set in both branches below; the listener's start callback clears it.
							isLoading = true;
							if (positin_time.getText().equals("--:--"))// 开机时
							{
								waitingBar.setVisibility(View.VISIBLE);
								startAndPauseButton.setVisibility(View.INVISIBLE);
								getPlayEngine().play();
							} else// 只是暂停也处于等待加载状态，不然会出错。
							{
								waitingBar.setVisibility(View.INVISIBLE);
								startAndPauseButton.setVisibility(View.VISIBLE);
								getPlayEngine().play();
							}
						}
					}
				}
			}
		}
	};


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view != null) {
			// A tap on the item that is already selected, or a tap while loading, does nothing.
			if (index != position && !isLoading) {
				isLoading = true;
				index = position;
				adapter.setSelected(index);
				adapter.notifyDataSetChanged();
				LogicFace.getInstance().savePlayingNewsId(this.id);
				if (isFirst) {
					initMusic(position);
				} else {
					// Later taps reset the bar and let choose switch tracks inside the playlist
					// that is already open.
					seekBar.setProgress(0);
					seekBar.setMax(0);
					getPlayEngine().removeTimeTask();
					getPlayEngine().choose(position);
				}

			}
		}
	}


	/**
	 * 第一次初始化数据
	 */
	public void initMusic(int position) {
		LogicFace.getInstance().isSeek_to = false;
		LogicFace.getInstance().to_position = 0;
		isFirst = false;
		// If the list reply hasn't arrived, playList is null and only the flags change; isFirst is
		// already false, so the next tap goes straight to choose.
		if (playList != null) {
			getPlayEngine().removeTimeTask();
			waitingBar.setVisibility(View.VISIBLE);
			startAndPauseButton.setVisibility(View.INVISIBLE);
			LogicFace.getInstance().savePlayingNewsId(this.id);
			LogicFace.getInstance().savePlayingId(playList.getInfo(position).audio_id);
			// The playlist is opened at 0, then choose moves to the tapped position.
			getPlayEngine().openPlaylist(playList, 0);
			getPlayEngine().choose(position);
			LogicFace.getInstance().setPlayerEngineListener(mPlayerEngineListener);
		}
	}
}
