/*
 * Lists the user's favorite chapters and plays them through the shared player engine from
 * LogicFace. Each stored favorite becomes a row in FavAdapter and an AudioInfo at the same
 * position in a Playlist, so one index serves the list, the adapter and the engine. Paid chapters
 * go through needMoney, which either sends the user to login or starts an asynchronous check;
 * op_type records the deferred step, which getBuyHandler runs or replaces with a paying dialog,
 * and a purchase made from that dialog is finished in buyHandler. isLoading blocks the controls
 * while a check, purchase or track load is pending, and index stays -1 until a chapter is picked
 * or restored.
 */
package com.milelio.fenghuangting.ui.activity.more;

import android.app.Activity;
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
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FavoriteManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.MusicSceneRecoverManager;
import com.milelio.fenghuangting.logic.PageManager;
import com.milelio.fenghuangting.logic.online.BuyManager;
import com.milelio.fenghuangting.logic.online.GetBuyManager;
import com.milelio.fenghuangting.media.PlayerEngine;
import com.milelio.fenghuangting.media.PlayerEngineListener;
import com.milelio.fenghuangting.ui.adapter.FavAdapter;
import com.milelio.fenghuangting.ui.bean.AudioInfo;
import com.milelio.fenghuangting.ui.bean.FavInfo;
import com.milelio.fenghuangting.ui.bean.Playlist;
import com.milelio.fenghuangting.ui.dialog.ChooseDialog;
import com.milelio.fenghuangting.ui.dialog.ChooseDialogListener;
import com.milelio.fenghuangting.ui.dialog.PayingDialog;
import com.milelio.fenghuangting.ui.dialog.PayingDialogListener;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.List;

/**
 * 我的收藏页面
 */
public class FavListActivity extends Activity implements AdapterView.OnItemClickListener,
		ChooseDialogListener, PayingDialogListener {

	/**
	 * 操作—播放
	 */
	private static final int OP_PLAY = 0;

	/**
	 * 操作—上一个
	 */
	private static final int OP_PRE = 1;

	/**
	 * 操作—下一个
	 */
	private static final int OP_NEXT = 2;

	/**
	 * 操作—选择一个章节
	 */
	private static final int OP_CHOOSE = 3;

	/**
	 * 展示列表
	 */
	private ListView list;

	/**
	 * 适配器
	 */
	public FavAdapter adapter;

	/**
	 * 上一集按钮
	 */
	private Button pre_chapter;

	/**
	 * 开始播放按钮和暂停播放按钮
	 */
	private Button startAndPauseButton;

	/**
	 * 停止播放按钮
	 */
	private Button reset_chapter;

	/**
	 * 跳往下一集
	 */
	private Button next_chapter;

	/**
	 * 当前播放时间
	 */
	private TextView positin_time;

	/**
	 * 总播报时间
	 */
	private TextView total_time;

	/**
	 * 音频播放进度条等待
	 */
	private ProgressBar waitingBar;

	/**
	 * 拖动条
	 */
	private SeekBar seekBar;

	/**
	 * 收藏时播放列表
	 */
	private Playlist playList;

	/**
	 * 无收藏时的提示
	 */
	TextView tip;

	/**
	 * 删除全部
	 */
	private Button delete;

	/**
	 * 播放到
	 */
	private int index = -1;

	/**
	 * 移动的位置
	 */
	private int currentProgress = 0;

	/**
	 * 是否是第一次,播放器还没有初始化过
	 */
	private boolean isFirst = true;

	/**
	 * 是否加载章节中;
	 */
	private boolean isLoading;

	/**
	 * 操作类型,鉴权通过后据此继续执行对应的播放动作
	 */
	private int op_type;

	/**
	 * 付款权限管理类,用来判断是否需要付费
	 */
	private GetBuyManager manager;

	/**
	 * 权限管理类返回后的handler,此活动中是异步发起请求
	 */
	private Handler getBuyHandler = new Handler() {
		// Runs the step postponed by needMoney once the entitlement check for the chapter at index
		// returns.
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT: {
				// A true status means the chapter at index may be played, so the step recorded in
				// op_type before the check is run now: OP_CHOOSE from a row click or first
				// selection, OP_NEXT or OP_PRE from the buttons, which already moved index, or
				// OP_PLAY from the play button.
				boolean isOk = manager.parseStatus(object);
				if (isOk) {
					isLoading = false;
					getPlayEngine().removeTimeTask();
					switch (op_type) {
					case OP_PLAY:
						MusicSceneRecoverManager.getInstance().setPlayingId(
								playList.getInfo(index).audio_id);
						getPlayEngine().play();
						break;
					case OP_PRE:
						getPlayEngine().prev();
						break;
					case OP_NEXT:
						getPlayEngine().next();
						break;
					case OP_CHOOSE:
						seekBar.setProgress(0);
						seekBar.setMax(0);
						MusicSceneRecoverManager.getInstance().setPlayingId(
								playList.getInfo(index).audio_id);
						getPlayEngine().choose(index);
						break;
					default:
						break;
					}
				} else {
					// If the check fails, the paying dialog gets the chapter's price and index,
					// and onPayClick receives that position back. isLoading stays true until the
					// dialog answers.
					LogicFace.payDialog = new PayingDialog(
							LogicFace.currentActivity, R.style.custom_dialog,
							adapter.getItem(index).price, index,
							FavListActivity.this);
					LogicFace.payDialog.show();
				}
				break;
			}
			// 500 and 520 both end the request. Clearing isLoading unblocks the play, next,
			// previous and item-click handlers; the selection goes back to the playlist's.
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				isLoading = false;
				backToPlaylistSelection();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 收藏支付权限充值后的handler
	 */
	private Handler buyHandler = new Handler() {
		// Handles BuyManager's reply to the purchase started in onPayClick. On success it runs the
		// same op_type dispatch as getBuyHandler. On failure or a network error it restores the
		// selection. The purchase progress dialog is closed in every branch that ends the request.
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT: {
				isLoading = false;
				boolean isOk = BuyManager.getInstance().parseStatus(object);
				if (isOk) {
					getPlayEngine().removeTimeTask();
					switch (op_type) {
					case OP_PLAY:
						MusicSceneRecoverManager.getInstance().setPlayingId(
								playList.getInfo(index).audio_id);
						getPlayEngine().play();
						break;
					case OP_PRE:
						getPlayEngine().prev();
						break;
					case OP_NEXT:
						getPlayEngine().next();
						break;
					case OP_CHOOSE:
						seekBar.setProgress(0);
						seekBar.setMax(0);
						MusicSceneRecoverManager.getInstance().setPlayingId(
								playList.getInfo(index).audio_id);
						getPlayEngine().choose(index);
						break;

					default:
						break;
					}
				} else {
					backToPlaylistSelection();
					ToastUtil.showShotToast(R.string.buy_error);
				}
				BuyManager.getInstance().closeProgressDialog();
				break;
			}
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				isLoading = false;
				backToPlaylistSelection();
				BuyManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 注册监听回调
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
		@Override
		public void onTrackStart() {
			// The engine is now playing, so the spinner gives way to the pause icon. Clearing
			// isLoading re-enables every control.
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton
					.setBackgroundResource(R.drawable.pause_unfocus);
		}

		@Override
		public void onTrackChanged(Playlist playlistEntry) {

		}

		@Override
		public void onTrackProgress(int progress, int total) {
			// 进度超出总长时停止播放
			if (!isLoading) {
				if (progress > total) {
					getPlayEngine().stop();
				} else {
					seekBar.setMax(total);
					positin_time.setText(Util.longTimeToString(progress));
					total_time.setText(Util.longTimeToString(total));
					seekBar.setProgress(progress);
				}
			} else {
				// While a chapter is loading, the bar is held at zero so that progress from the
				// previous track is not shown.
				seekBar.setMax(0);
				seekBar.setProgress(0);
			}
		}

		@Override
		public void onTrackPause() {
			startAndPauseButton
					.setBackgroundResource(R.drawable.play_unfocus);
		}

		@Override
		public void onTrackBuffering(int percent) {

		}

		@Override
		public void onTrackStop() {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton
					.setBackgroundResource(R.drawable.play_unfocus);
		}

		@Override
		public void onTrackStreamError(int what) {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton
					.setBackgroundResource(R.drawable.play_unfocus);
			ToastUtil.showShotToast(R.string.connect_timeout);
		}

		@Override
		public void onSelected(int index) {
			// The engine reports the row it moved to after choose, next or prev, and index follows
			// it. isLoading stays set until onTrackStart, onTrackStop or onTrackStreamError clears
			// it, and the saved playing id lets restore find this row later.
			FavListActivity.this.index = index;
			isLoading = true;
			waitingBar.setVisibility(View.VISIBLE);
			startAndPauseButton.setVisibility(View.INVISIBLE);
			positin_time.setText(R.string.chapter_time);
			total_time.setText(R.string.chapter_time);
			adapter.setSelected(index);
			adapter.notifyDataSetChanged();
			list.setSelection(index);
			MusicSceneRecoverManager.getInstance().setPlayingId(
					playList.getInfo(index).audio_id);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_list);
		LogicFace.currentActivity = this;
		initView();
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// currentActivity must point here because the paying and choose dialogs are built with it.
		// Resetting isLoading here also releases a check left pending when the page was stopped,
		// for example after needMoney opened the login page.
		LogicFace.currentActivity = this;
		isLoading = false;
		manager = new GetBuyManager();
		manager.registerHandler(getBuyHandler);
		BuyManager.getInstance().registerHandler(buyHandler);
	}

	/**
	 * 初始化页面的view
	 */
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
		delete = (Button) findViewById(R.id.delete_all);
		tip = (TextView) findViewById(R.id.tip);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		adapter = new FavAdapter();
		List<FavInfo> data = FavoriteManager.getInstance().getAllFromDb();
		adapter.setList(data);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// With no favorites only the tip shows: the control buttons and seek bar get no listeners,
		// and playList stays null.
		if (data.size() == 0) {
			delete.setVisibility(View.INVISIBLE);
			tip.setVisibility(View.VISIBLE);
		} else {
			tip.setVisibility(View.INVISIBLE);
			pre_chapter.setOnClickListener(preListener);
			reset_chapter.setOnClickListener(stopListener);
			next_chapter.setOnClickListener(nextListener);
			startAndPauseButton.setOnClickListener(playListener);
			delete.setOnClickListener(deleteListener);
			setSeekBarListener();
			// Rows are copied in order, so row i of the adapter is entry i of the playlist. Each
			// entry takes its audio id from the chapter id, and every entry gets type 1.
			playList = new Playlist();
			int len = data.size();
			for (int i = 0; i < len; i++) {
				AudioInfo temp = new AudioInfo();
				temp.audio_id = data.get(i).chapter_id;
				temp.name = data.get(i).chapter_name;
				temp.path = data.get(i).url;
				temp.title_name = data.get(i).book_name;
				temp.number = data.get(i).number;
				temp.id = data.get(i).book_id;
				temp.price = data.get(i).price;
				temp.type = 1;
				playList.add(temp);
			}
		}
		// Restores the selection only when PageManager reports the favorites page type.
		if (PageManager.getInstance().getPageType() == FusionCode.TAG_FAV) {
			restore();
		}
	}

	/**
	 * 绑定拖动进度条的监听
	 */
	private void setSeekBarListener() {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Dragging is acted on only when a chapter is picked, nothing is loading and the
				// position text is not the placeholder "--:--". The engine is paused while the
				// thumb moves and resumes through seekTo on release.
				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					if (!isLoading) {
						if (!positin_time.getText().equals("--:--")) {
							// A release without a drag seeks to where the thumb is.
							currentProgress = seekBar.getProgress();
							getPlayEngine().removeTimeTask();
							getPlayEngine().pause();
						}
					}
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					if (!isLoading) {
						if (!positin_time.getText().equals("--:--")) {
							// currentProgress is where the touch started, or the last dragged
							// position (see onProgressChanged).
							getPlayEngine().seekTo(currentProgress);
						}
					}
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					if (!isLoading) {
						if (!positin_time.getText().equals("--:--")) {
							// Only user drags update currentProgress and the time label. The
							// setProgress calls made from onTrackProgress pass fromUser false, so
							// they do not change the seek target.
							if (fromUser) {
								currentProgress = progress;
								positin_time.setText(Util
										.longTimeToString(progress));
							}
						}
					}
				}
			}
		});
	}

	/**
	 * 初始化音频播放服务
	 * 
	 * @param position
	 *            要选择的position
	 */
	private void initMusic(int position) {
		// Runs on the first selection after the page opens. Seek state is reset, current playback
		// is stopped and the saved book id, playing id and index are overwritten before this
		// playlist is handed to the engine under TAG_FAV. Only then is the chosen chapter played,
		// or deferred with OP_CHOOSE when needMoney starts a check.
		LogicFace.getInstance().isSeek_to = false;
		LogicFace.getInstance().to_position = 0;
		isFirst = false;
		FavInfo info = adapter.getItem(position);
		if (playList != null) {
			getPlayEngine().removeTimeTask();
			getPlayEngine().stop();
			LogicFace.getInstance().savePlayingBookId("");
			LogicFace.getInstance().savePlayingId("");
			LogicFace.getInstance().savePlayingIndex("1");
			getPlayEngine().openPlaylist(playList, FusionCode.TAG_FAV);
			LogicFace.getInstance()
					.setPlayerEngineListener(mPlayerEngineListener);
			if (!needMoney(info)) {
				MusicSceneRecoverManager.getInstance().setPlayingId(
						playList.getInfo(position).audio_id);
				getPlayEngine().choose(position);
			} else {
				op_type = OP_CHOOSE;
			}
		}
	}

	private PlayerEngine getPlayEngine() {
		return LogicFace.getInstance().getPlayerEngineInterface();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks on the current row, and any click while something is loading, are ignored.
		// isLoading is set before choose or the check starts, so a second click cannot start
		// another one.
		if (view == null) {
			return;
		}
		if (index == position) {
			// 重复点击当前章节时忽略
			return;
		}
		if (isLoading) {
			return;
		}
		isLoading = true;
		index = position;
		adapter.setSelected(index);
		adapter.notifyDataSetChanged();
		// The first click opens the playlist via initMusic. Later clicks reuse the already opened
		// playlist and only choose a new position.
		if (isFirst) {
			initMusic(position);
		} else {
			if (!needMoney(adapter.getItem(index))) {
				seekBar.setProgress(0);
				seekBar.setMax(0);
				getPlayEngine().removeTimeTask();
				MusicSceneRecoverManager.getInstance().setPlayingId(
						playList.getInfo(position).audio_id);
				getPlayEngine().choose(position);
			} else {
				op_type = OP_CHOOSE;
			}
		}
	}

	@Override
	public void onLeftClick(int value) {
		// 点击确认删除
		if (value == -1) {
			// Clears the database, the adapter and the playlist, and gives the engine the empty
			// playlist. Playback is stopped only if a chapter was picked, then the page closes.
			FavoriteManager.getInstance().delAll();
			adapter.clear();
			playList.clear();
			getPlayEngine().openPlaylist(playList, FusionCode.TAG_FAV);
			// 停止播放
			if (index != -1) {
				getPlayEngine().stop();
				LogicFace.getInstance().service.removeNotify();
			}
			PageManager.getInstance().resetFav();
			finish();
			return;
		}
		// 点击确认某一个进行删除
		String id_temp = adapter.getItem(value).chapter_id;
		FavoriteManager.getInstance().delFav(id_temp);
		adapter.delete(id_temp);
		if (adapter.getCount() > 0) {
			getPlayEngine().removeTimeTask();
			playList.delete(value);
			// The rows after the deleted one move up, and so does the one picked; a deleted last
			// row leaves the new last one picked.
			if (value < index || index == adapter.getCount()) {
				index--;
				playList.setSelected(index);
			}
			adapter.setSelected(index);
			getPlayEngine().openPlaylist(playList, FusionCode.TAG_FAV);
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
			positin_time.setText(R.string.chapter_time);
			total_time.setText(R.string.chapter_time);
			seekBar.setMax(0);
			seekBar.setProgress(0);
			// 将所有的停止
			if (index != -1) {
				// After any single deletion, playback stops whenever a chapter was picked, even if
				// a different row was removed, because the engine was just reopened with the
				// shortened playlist.
				getPlayEngine().stop();
				LogicFace.getInstance().service.removeNotify();
			}
		} else {
			// The last remaining row was deleted; its database entry is already gone through
			// delFav, so only the playlist and playback are cleared before the page closes.
			playList.clear();
			if (index != -1) {
				getPlayEngine().stop();
				LogicFace.getInstance().service.removeNotify();
			}
			PageManager.getInstance().resetFav();
			finish();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 是否需要付费,需要时跳转登录或异步发起鉴权
	 */
	private boolean needMoney(FavInfo info) {
		// Returns false, meaning play now, for downloaded chapters and for a price string exactly
		// "0"; "0.0" would count as paid. Otherwise it returns true: without a uid it opens the
		// login page, and with one it starts a check answered in getBuyHandler. Callers set
		// op_type right after a true result.
		boolean result = false;
		if (!DownloadManager.getInstance().downloadedId
				.contains(info.chapter_id)) {
			if (info.price.equals("0")) {
				result = false;
			} else {
				// 如果尚未登录,需要登录
				if (LogicFace.getInstance().uid.equals("")) {
					ToastUtil.showShotToast(R.string.buy_no_login_tip);
					waitingBar.setVisibility(View.INVISIBLE);
					startAndPauseButton.setVisibility(View.VISIBLE);
					Util.startActivity(this, LoginActivity.class, null, null);
					LogicFace.getInstance().savePlayingBookId("");
					result = true;
				} else {
					manager.getStatus(info.chapter_id);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 支付对话框的回调
	 */
	@Override
	public void onPayClick(int value) {
		// -1 means the payment was declined, so the loading state ends and the highlight returns to
		// the playlist's selected chapter. Any other value is the position sent to the dialog, and
		// that chapter is bought.
		if (value == -1) {
			isLoading = false;
			backToPlaylistSelection();
		} else {
			// Buys the chapter at the returned position. The reply goes to buyHandler, which
			// resumes the op_type step.
			isLoading = false;
			String id = adapter.getItem(value).chapter_id;
			BuyManager.getInstance().buy(id);
		}
	}

	/**
	 * A chapter asked for was not played: the selection goes back to the playlist's, and the play
	 * button replaces the spinner.
	 */
	private void backToPlaylistSelection() {
		// Undoes the index move that a click, next or previous made before a check that did not
		// end in playback.
		index = playList.getSelected();
		adapter.setSelected(index);
		adapter.notifyDataSetChanged();
		waitingBar.setVisibility(View.INVISIBLE);
		startAndPauseButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置当前操作方式
	 */
	public void setType(int value) {
		op_type = value;
	}

	/**
	 * 恢复当前播放列表
	 */
	private void restore() {
		// 开启播放列表
		getPlayEngine().openPlaylist(playList, FusionCode.TAG_FAV);
		index = playList.getIndex(MusicSceneRecoverManager.getInstance()
				.getPlayingId());
		// The saved playing id is not in the favorites, so playback stops and index falls back to
		// the first row, whose playback is reported to this page.
		if (index == -1) {
			index = 0;
			LogicFace.getInstance().setPlayerEngineListener(mPlayerEngineListener);
			// 未找到正在播放的章节时停止播放
			getPlayEngine().stop();
		} else {
			// The saved chapter is among the favorites, so its row is highlighted and scrolled to.
			// The button icon matches whether the engine is playing, and the listener is attached
			// again so progress reaches this page.
			playList.setSelected(index);
			adapter.setSelected(index);
			adapter.notifyDataSetChanged();
			list.setSelection(index);
			if (getPlayEngine().isPlaying()) {
				startAndPauseButton
						.setBackgroundResource(R.drawable.pause_unfocus);
			} else {
				startAndPauseButton
						.setBackgroundResource(R.drawable.play_unfocus);
			}
			// 重新设置监听器
			LogicFace.getInstance().setPlayerEngineListener(
					mPlayerEngineListener);
		}

	}

	/**
	 * 下一集操作
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (index == -1) {
				ToastUtil.showShotToast(R.string.play_error);
			} else {
				if (!isLoading) {
					isLoading = true;
					// At the last row, the next_error toast is shown and isLoading is released.
					// Otherwise index moves and is highlighted before the check, and onSelected
					// later overwrites index with the row the engine actually moved to.
					if (index < adapter.getCount() - 1) {
						index++;
						adapter.setSelected(index);
						adapter.notifyDataSetChanged();
						getPlayEngine().removeTimeTask();
						if (!needMoney(adapter.getItem(index))) {
							getPlayEngine().next();
						} else {
							adapter.setSelected(index);
							adapter.notifyDataSetChanged();
							op_type = OP_NEXT;
						}
					} else {
						isLoading = false;
						ToastUtil.showShotToast(R.string.next_error);
					}
				}
			}
		}
	};

	/**
	 * 上一集操作
	 */
	View.OnClickListener preListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (index == -1) {
				ToastUtil.showShotToast(R.string.play_error);
			} else {
				if (!isLoading) {
					isLoading = true;
					// Mirrors the next button: it stops at row 0 with pre_error, or moves index
					// back and either calls prev or defers OP_PRE.
					if (index > 0) {
						index--;
						adapter.setSelected(index);
						adapter.notifyDataSetChanged();
						getPlayEngine().removeTimeTask();
						if (!needMoney(adapter.getItem(index))) {
							getPlayEngine().prev();
						} else {
							adapter.setSelected(index);
							adapter.notifyDataSetChanged();
							op_type = OP_PRE;
						}
					} else {
						isLoading = false;
						ToastUtil.showShotToast(R.string.pre_error);
					}
				}
			}
		}
	};

	/**
	 * 停止
	 */
	View.OnClickListener stopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (index == -1) {
				ToastUtil.showShotToast(R.string.play_error);
			} else {
				// Stop acts while a chapter is loading, or when a time is shown. It does nothing
				// only when the spinner is hidden and the position shows the "--:--" placeholder.
				if (waitingBar.getVisibility() == View.VISIBLE
						|| (waitingBar.getVisibility() == View.INVISIBLE && !positin_time
								.getText().equals("--:--"))) {
					getPlayEngine().removeTimeTask();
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
	 * 播放
	 */
	View.OnClickListener playListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (index == -1) {
				ToastUtil.showShotToast(R.string.play_error);
			} else {
				if(isLoading){
					return;
				}
				// A playing track is paused without a check. If the position shows the "--:--"
				// placeholder, no chapter is loaded, so playback starts fresh through needMoney.
				// Otherwise a paused chapter is resumed without a new check, and onTrackStart
				// clears isLoading.
				if (getPlayEngine().isPlaying()) {
					getPlayEngine().pause();
				} else {
					if (!isLoading) {
						isLoading = true;
						if (positin_time.getText().equals("--:--")) {
							if (!needMoney(adapter.getItem(index))) {
								waitingBar.setVisibility(View.VISIBLE);
								startAndPauseButton
										.setVisibility(View.INVISIBLE);
								MusicSceneRecoverManager.getInstance()
										.setPlayingId(
												playList.getInfo(index).audio_id);
								getPlayEngine().play();
							} else {
								waitingBar.setVisibility(View.VISIBLE);
								startAndPauseButton
										.setVisibility(View.INVISIBLE);
								op_type = OP_PLAY;
							}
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
	 * 删除全部
	 */
	View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The -1 value tells onLeftClick to delete every favorite rather than one row.
			new ChooseDialog(LogicFace.currentActivity, R.style.custom_dialog,
					"确定删除所有收藏？", -1, FavListActivity.this).show();
		}
	};
}
