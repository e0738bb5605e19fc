/*
 * Shows the chapters of one book and drives its playback, paid access and downloads. The chapter
 * request is sent with the book id from the intent. handler turns the reply into the list rows and
 * a Playlist whose positions match them, then onLoad either resumes a saved chapter or reattaches
 * to the book already playing. The buttons, list clicks and seek bar act on the shared index and
 * are blocked while isLoading or isNetError is set. For a paid chapter, needMoney sends a status
 * check and the caller stores the pending action in op_type. getBuyHandler, the PayingDialog,
 * onPayClick and buyHandler then resume it or roll index back. mPlayerEngineListener reflects the
 * engine's state on the spinner, the play button, the seek bar and BookStatusManager.
 */
package com.milelio.fenghuangting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FavoriteManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.PageManager;
import com.milelio.fenghuangting.logic.online.BookStatusManager;
import com.milelio.fenghuangting.logic.online.BuyManager;
import com.milelio.fenghuangting.logic.online.ChapterListManager;
import com.milelio.fenghuangting.logic.online.GetBuyManager;
import com.milelio.fenghuangting.logic.online.ScoreManager;
import com.milelio.fenghuangting.media.PlayerEngine;
import com.milelio.fenghuangting.media.PlayerEngineListener;
import com.milelio.fenghuangting.ui.activity.more.LoginActivity;
import com.milelio.fenghuangting.ui.adapter.ChapterAdapter;
import com.milelio.fenghuangting.ui.bean.AudioInfo;
import com.milelio.fenghuangting.ui.bean.ChapterItem;
import com.milelio.fenghuangting.ui.bean.DownItem;
import com.milelio.fenghuangting.ui.bean.FavInfo;
import com.milelio.fenghuangting.ui.bean.Playlist;
import com.milelio.fenghuangting.ui.dialog.ChooseDialogListener;
import com.milelio.fenghuangting.ui.dialog.PayingDialog;
import com.milelio.fenghuangting.ui.dialog.PayingDialogListener;
import com.milelio.fenghuangting.util.FileHelper;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.List;

public class ChapterListActivity extends Activity implements
		OnItemClickListener, ChooseDialogListener, PayingDialogListener {
	/**
	 * Chapters parsed from the last non-empty list reply. When a track starts they are also
	 * published to LogicFace as book_chapter_data.
	 */
	List<ChapterItem> data;
	/**
	 * Built in handler with one AudioInfo per ChapterItem, in the same order, so an adapter
	 * position is also a playlist index. It is null until the first non-empty reply arrives.
	 */
	private Playlist playList;
	/**
	 * Adapter and playlist position of the selected chapter. -1 means none, and the play, stop,
	 * favourite, score and seek controls answer that with a toast.
	 */
	private int index = -1;
	/**
	 * Starts true, so the playback controls ignore input until a non-empty chapter list has been
	 * loaded. An empty reply or a network error sets it back to true.
	 */
	private boolean isNetError = true;
	/**
	 * Seek target collected while the thumb is dragged and sent to the engine when the drag ends.
	 */
	private int currentProgress = 0;
	public String id = "";
	private String name = "";
	/**
	 * Value of the "isSecondList" extra. initData reads index and time only when it is "0". onLoad
	 * takes the restore path only when it is "1" and the resume path otherwise.
	 */
	private String fromList;
	private int latest_index = -1;
	/**
	 * Adapter position set through setDownIndex. Its coin price is shown in the PayingDialog when
	 * op_type is OP_DOWNLOAD.
	 */
	private int download_index;
	// toast提示
	private Animation tipAnimation;
	private SeekBar seekBar;
	private ProgressBar waitingBar;
	private Button reset_chapter;
	private Button next_chapter;
	private Button startAndPauseButton;
	private Button pre_chapter;
	private ListView list;
	private TextView positin_time;
	private TextView total_time;
	private Button fav_op;
	private Button pinfen_op;
	private TextView fav_tip;
	private View pingfen_lay;
	private RatingBar score_bar;
	public ChapterAdapter adapter;
	/**
	 * True until the first list click for the current book. That click goes through initMusic,
	 * which stops the engine and opens this book's playlist. Later clicks only choose a track.
	 */
	private boolean isFirst = true;
	/**
	 * Offset from the "time" extra. onLoad hands it to LogicFace.to_position with isSeek_to set,
	 * so the resumed chapter starts there.
	 */
	private int time_position;
	private GetBuyManager manager;
	/**
	 * Busy flag. It is set when a play, a track change or a paid check begins. It is cleared by
	 * the start, stop and stream-error callbacks, by handler errors and refusals, by a cancelled
	 * pay dialog and by onStart. While it is set, next, previous, play and list clicks are
	 * ignored.
	 */
	public boolean isLoading;
	/**
	 * Set by needMoney when a status check is sent. It is cleared whenever the check, the purchase
	 * or the dialog finishes.
	 */
	public boolean isPaying;
	/**
	 * Action waiting on a purchase check. Callers assign it right after needMoney returns true, or
	 * through setOP or setType.
	 */
	private int op_type;
	/**
	 * Actions that op_type holds while the purchase check is pending; getBuyHandler and buyHandler
	 * resume them.
	 */
	public static final int OP_DOWNLOAD = 4;
	/**
	 * Chapter that needMoney last sent for a status check. OP_DOWNLOAD uses its id to find or
	 * create the download task.
	 */
	private ChapterItem downObject;
	private static final int OP_PLAY = 0;
	private static final int OP_PRE = 1;
	private static final int OP_NEXT = 2;
	private static final int OP_CHOOSE = 3;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			// Every row gets total equal to the list size, and every AudioInfo is typed 1 with the
			// chapter's coin as its price. For example, three chapters give a three-entry playlist
			// in which every total and number is 3.
			case FusionCode.RETURN_JSONOBJECT:
				data = ChapterListManager.getInstance().parseList(object, id,
						name);
				// An empty list leaves the previous playlist and rows in place. The break still
				// reaches the closeProgressDialog after the switch.
				if (data.size() == 0) {
					isNetError = true;
					break;
				}
				playList = new Playlist();
				int len = data.size();
				for (int i = 0; i < len; i++) {
					data.get(i).total = data.size();
					AudioInfo temp = new AudioInfo();
					temp.audio_id = data.get(i).id;
					temp.name = data.get(i).name;
					temp.path = data.get(i).url;
					temp.title_name = name;
					temp.id = id;
					temp.price = data.get(i).coin;
					temp.number = data.size();
					temp.type = 1;
					playList.add(temp);
				}
				// onLoad runs before the adapter gets the new list. It only sets selection and
				// playlist state, and the notify that follows redraws both together.
				onLoad(data.size(), data);
				adapter.setList(data);
				adapter.notifyDataSetChanged();
				isNetError = false;
				break;
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				isNetError = true;
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
			// Runs after every message, including any message code this switch does not handle.
			ChapterListManager.getInstance().closeProgressDialog();
		}

	};
	
	/**
	 * Receives the reply to sendScore. It is registered on ScoreManager each time the score panel
	 * is tapped. The progress dialog is closed on success, on failure and on a network error.
	 */
	private Handler scoreHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT:
				boolean isOk = ScoreManager.getInstance()
						.getStatus(object);
				if (isOk) {
					ToastUtil.showShotToast(R.string.pinfen_success);
				} else {
					ToastUtil.showShotToast(R.string.pinfen_fail);
				}
				ScoreManager.getInstance().closeProgressDialog();
				break;
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				ScoreManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		};
	};
	
	/**
	 * Passes each download event, with the same DownItem, to LogicFace.downLoadingHandler when
	 * that handler is set, then refreshes the rows. Progress events are forwarded without
	 * redrawing the list.
	 */
	private Handler downHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			DownItem item = (DownItem) msg.obj;
			switch (what) {
			case FusionCode.MSG_DOWNLOAD_FAILED:
				if (LogicFace.getInstance().downLoadingHandler != null) {
					LogicFace.getInstance().downLoadingHandler
							.sendMessage(LogicFace.getInstance().downLoadingHandler
									.obtainMessage(FusionCode.MSG_DOWNLOAD_FAILED,
											item));
				}
				adapter.notifyDataSetChanged();
				break;
			case FusionCode.MSG_DOWNLOAD_REFRESH:
				if (LogicFace.getInstance().downLoadingHandler != null) {
					LogicFace.getInstance().downLoadingHandler
							.sendMessage(LogicFace.getInstance().downLoadingHandler
									.obtainMessage(FusionCode.MSG_DOWNLOAD_REFRESH,
											item));
				}
				adapter.notifyDataSetChanged();
				break;
			case FusionCode.MSG_DOWNLOAD_PROCESS:
				if (LogicFace.getInstance().downLoadingHandler != null) {
					LogicFace.getInstance().downLoadingHandler
							.sendMessage(LogicFace.getInstance().downLoadingHandler
									.obtainMessage(FusionCode.MSG_DOWNLOAD_PROCESS,
											item));
				}
				break;
			case FusionCode.MSG_DOWNLOAD_SUCCESS:
				if (LogicFace.getInstance().downLoadingHandler != null) {
					LogicFace.getInstance().downLoadingHandler
							.sendMessage(LogicFace.getInstance().downLoadingHandler
									.obtainMessage(FusionCode.MSG_DOWNLOAD_SUCCESS,
											item));
				}
				adapter.notifyDataSetChanged();
				break;
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				if (LogicFace.getInstance().downLoadingHandler != null) {
					LogicFace.getInstance().downLoadingHandler
					.sendMessage(LogicFace.getInstance().downLoadingHandler
							.obtainMessage(FusionCode.NETWORK_TIMEOUT_ERROR,
									item));
				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Handles the reply to the status check from needMoney. A true status resumes the action in
	 * op_type. A false one opens a PayingDialog whose answer comes back through onPayClick. A
	 * network error drops the action.
	 */
	private Handler getBuyHandler = new Handler(){
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT:
				boolean isOk = manager.parseStatus(object);
				if (isOk) {
					isLoading = false;
					isPaying = false;
					getPlayEngine().removeTimeTask();
					switch (op_type) {
					case OP_PLAY:
						PageManager.getInstance().saveChapterData(
								id, name);
						LogicFace.getInstance().savePlayingBookId(id);
						LogicFace.getInstance().savePlayingId(
								playList.getInfo(index).audio_id);
						// OP_PLAY marks the playlist selection before play(). OP_PRE and OP_NEXT
						// leave the selection alone, because the click handlers already moved
						// index.
						playList.setSelected(index);
						getPlayEngine().play();
						break;
					case OP_PRE:
						PageManager.getInstance().saveChapterData(
								id, name);
						getPlayEngine().prev();
						break;
					case OP_NEXT:
						PageManager.getInstance().saveChapterData(
								id, name);
						getPlayEngine().next();
						break;
					case OP_CHOOSE:
						PageManager.getInstance().saveChapterData(
								id, name);
						LogicFace.getInstance().savePlayingBookId(id);
						LogicFace.getInstance().savePlayingId(
								playList.getInfo(index).audio_id);
						// The bar is zeroed before choose, so it stays empty until onTrackProgress
						// sets the new track's length.
						seekBar.setProgress(0);
						seekBar.setMax(0);
						getPlayEngine().choose(index);
						break;
					case OP_DOWNLOAD:
						// Reuses an unfinished DownItem for the chapter, attaching downHandler
						// when it has none, or otherwise creates and queues a new task.
						DownItem item = DownloadManager.getInstance()
								.getNotDownItem(
										downObject.id);
						if (item != null) {
							if (item.msgHandler == null) {
								item.msgHandler = downHandler;
							}
							DownloadManager.getInstance()
									.onContinueTask(item);
						} else {
							item = Util
									.createDownloadItem(downHandler,
											downObject);
							DownloadManager.getInstance()
									.createTask(item);
						}
						break;
					}
				} else {
					if (op_type == ChapterListActivity.OP_DOWNLOAD) {
						// For a download the price comes from download_index, not from index. The
						// dialog is owned by LogicFace.currentActivity, which onCreate,
						// onNewIntent and onStart point at this activity.
						LogicFace.payDialog = new PayingDialog(
								LogicFace.currentActivity,
								R.style.custom_dialog,
								adapter.getItem(download_index).coin,
								download_index, ChapterListActivity.this);
					} else {
						LogicFace.payDialog = new PayingDialog(
								LogicFace.currentActivity,
								R.style.custom_dialog,
								adapter.getItem(index).coin, index,
								ChapterListActivity.this);
					}
					LogicFace.payDialog.show();
				}
				break;
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				isLoading = false;
				isPaying = false;
				// Puts the selection back on the chapter the playlist holds. For example, if
				// chapter 2 is playing, a paid click on chapter 5 that times out leaves index at
				// 2.
				index = playList.getSelected();
				adapter.setSelected(index);
				adapter.notifyDataSetChanged();
				waitingBar.setVisibility(View.INVISIBLE);
				startAndPauseButton.setVisibility(View.VISIBLE);
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		};
	};
	
	/**
	 * Receives the result of BuyManager.buy, sent from onPayClick. A successful purchase resumes
	 * op_type in the same way as getBuyHandler. The busy flags are cleared on every reply.
	 */
	private Handler buyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT:
				isLoading = false;
				isPaying = false;
				boolean isOk = BuyManager.getInstance().parseStatus(object);
				if (isOk) {
					switch (op_type) {
					case OP_PLAY:
						PageManager.getInstance().saveChapterData(
								id, name);
						LogicFace.getInstance().savePlayingBookId(id);
						LogicFace.getInstance().savePlayingId(
								playList.getInfo(index).audio_id);
						playList.setSelected(index);
						getPlayEngine().play();
						break;
					case OP_PRE:
						PageManager.getInstance().saveChapterData(
								id, name);
						getPlayEngine().prev();
						break;
					case OP_NEXT:
						PageManager.getInstance().saveChapterData(
								id, name);
						getPlayEngine().next();
						break;
					case OP_CHOOSE:
						PageManager.getInstance().saveChapterData(
								id, name);
						LogicFace.getInstance().savePlayingBookId(id);
						LogicFace.getInstance().savePlayingId(
								playList.getInfo(index).audio_id);
						seekBar.setProgress(0);
						seekBar.setMax(0);
						getPlayEngine().choose(index);
						break;
					case OP_DOWNLOAD:
						DownItem item = DownloadManager.getInstance()
								.getNotDownItem(
										downObject.id);
						if (item != null) {
							if (item.msgHandler == null) {
								item.msgHandler = downHandler;
							}
							DownloadManager.getInstance()
									.onContinueTask(item);
						} else {
							item = Util
									.createDownloadItem(downHandler,
											downObject);
							DownloadManager.getInstance()
									.createTask(item);
						}
						break;
					}
				} else {
					// A refused purchase rolls index back to the playlist's selection and hides
					// the spinner, as a failed status request does.
					index = playList.getSelected();
					adapter.setSelected(index);
					adapter.notifyDataSetChanged();
					waitingBar.setVisibility(View.INVISIBLE);
					startAndPauseButton.setVisibility(View.VISIBLE);
					ToastUtil.showShotToast(R.string.buy_error);
				}
				// Closed whether the purchase succeeded or was refused.
				BuyManager.getInstance().closeProgressDialog();
				break;
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				isLoading = false;
				isPaying = false;
				index = playList.getSelected();
				adapter.setSelected(index);
				adapter.notifyDataSetChanged();
				waitingBar.setVisibility(View.INVISIBLE);
				startAndPauseButton.setVisibility(View.VISIBLE);
				BuyManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		};
	};

	/**
	 * Engine callbacks, registered through setPlayerEngineListener in onLoad, restore and
	 * initMusic. The status codes passed to BookStatusManager are 0 on selection, 1 on start, 2 on
	 * pause or stream error and -1 on stop.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
		@Override
		public void onTrackStart() {
			LogicFace.getInstance().latest_bookId = id;
			LogicFace.getInstance().book_chapter_data = data;
			BookStatusManager.getInstance().clear();
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton.setBackgroundResource(R.drawable.pause_unfocus);
			BookStatusManager.getInstance().update(id, 1);
		}

		@Override
		public void onTrackProgress(int progress, int total) {
			// A progress value beyond the total stops playback instead of pushing the bar past its
			// maximum. For example, progress 61000 against a total of 60000 calls stop().
			if (progress > total) {
				getPlayEngine().stop();
			} else {
				seekBar.setMax(total);
				positin_time.setText(Util.longTimeToString(progress));
				total_time.setText(Util.longTimeToString(total));
				seekBar.setProgress(progress);
			}
		}

		@Override
		public void onTrackStop() {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
			BookStatusManager.getInstance().update(id, -1);
		}

		@Override
		public void onTrackPause() {
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
			BookStatusManager.getInstance().update(id, 2);
		}

		@Override
		public void onTrackStreamError(int what) {
			isLoading = false;
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
			startAndPauseButton.setBackgroundResource(R.drawable.play_unfocus);
			ToastUtil.showShotToast(R.string.connect_timeout);
			BookStatusManager.getInstance().update(id, 2);
			if (LogicFace.getInstance().service != null) {
				LogicFace.getInstance().service.removeNotify();
			}
		}

		@Override
		public void onSelected(int index) {
			// The parameter hides the field, so the outer field is named explicitly.
			ChapterListActivity.this.index = index;
			isLoading = true;
			BookStatusManager.getInstance().update(id, 0);
			waitingBar.setVisibility(View.VISIBLE);
			startAndPauseButton.setVisibility(View.INVISIBLE);
			positin_time.setText(R.string.chapter_time);
			total_time.setText(R.string.chapter_time);
			adapter.setSelected(index);
			adapter.notifyDataSetChanged();
			list.setSelection(index);
			// The saved playing index is 1-based: adapter position 4 is stored as "5". Any
			// exception from the lookup or the saves is printed and ignored, and the UI changes
			// above stay.
			try {
				ChapterItem temp = adapter.getItem(index);
				LogicFace.getInstance().savePlayingId(temp.id);
				LogicFace.getInstance().savePlayingIndex(
						String.valueOf(index + 1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTrackBuffering(int percent) {
			
		}

		@Override
		public void onTrackChanged(Playlist playlistEntry) {
			
		}

	};
	OnClickListener nextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// isLoading is claimed before branching and released in both rejection branches. With
			// 10 chapters, index 9 shows next_error and index -1 shows play_error.
			if (!isNetError) {
				if(!isLoading){
					isLoading = true;
				if (index < adapter.getCount() - 1 && index >= 0) {
					index++;
					adapter.setSelected(index);
					adapter.notifyDataSetChanged();
					if (!needMoney(adapter.getItem(index))) {
						getPlayEngine().next();
					} else {
						// Assigned after needMoney has sent the check. The reply reaches
						// getBuyHandler through the main-thread message queue, only after this
						// click returns, so it sees the value.
						op_type =OP_NEXT;
					}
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

	OnClickListener preListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isNetError) {
				if(!isLoading){
					isLoading = true;
				// Moving back needs index of at least 1. Index 0 shows pre_error, and -1 falls
				// through to play_error.
				if (index > 0) {
					index--;
					adapter.setSelected(index);
					adapter.notifyDataSetChanged();
					getPlayEngine().removeTimeTask();
					if (!needMoney(adapter.getItem(index))) {
						getPlayEngine().prev();
					} else {
						op_type =OP_PRE;
					}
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

	OnClickListener stopListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isNetError) {
				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					// Stops only while a load is showing, or after a position has been displayed,
					// meaning the label is not "--:--". The labels and bar are reset before the
					// engine is stopped.
					if ((waitingBar.getVisibility() == View.VISIBLE)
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
		}
	};

	OnClickListener playListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isNetError) {
				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					if (!isLoading) {
						// A playing track is paused. Otherwise, a "--:--" label starts the chapter
						// fresh, with the paid check and the saved ids. Any other label resumes
						// with play() alone.
						if (getPlayEngine().isPlaying()) {
							getPlayEngine().pause();
						} else {
							isLoading = true;
							if (positin_time.getText().equals("--:--")) {
								if (!needMoney(adapter.getItem(index))) {
									waitingBar.setVisibility(View.VISIBLE);
									startAndPauseButton
											.setVisibility(View.INVISIBLE);
									LogicFace.getInstance().savePlayingBookId(id);
									LogicFace.getInstance().savePlayingId(
											playList.getInfo(index).audio_id);
									PageManager.getInstance()
											.saveChapterData(id,
													name);
									getPlayEngine().play();
								} else {
									waitingBar.setVisibility(View.VISIBLE);
									startAndPauseButton
											.setVisibility(View.INVISIBLE);
									op_type =OP_PLAY;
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
		}
	};

	OnClickListener favListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isNetError) {
				if (index == -1) {
					ToastUtil.showShotToast(R.string.play_error);
				} else {
					// Ignored while the score panel is open. A chapter id already stored shows
					// has_fav instead of being added twice.
					if (pingfen_lay.getVisibility() == View.INVISIBLE) {
						ChapterItem item = adapter.getItem(index);
						if (FavoriteManager.getInstance().hasFav(item.id)) {
							fav_tip.setText(R.string.has_fav);
							fav_tip.startAnimation(tipAnimation);
						} else {
							FavInfo info = new FavInfo(item);
							FavoriteManager.getInstance().addFav(info);
							fav_tip.setText(R.string.add_fav);
							fav_tip.startAnimation(tipAnimation);
						}

					}
				}
			}
		}
	};

	OnClickListener pinfenListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (index == -1) {
				ToastUtil.showShotToast(R.string.play_error);
			} else {
				// An empty uid is treated as logged out and opens the login screen.
				if (LogicFace.getInstance().uid.equals("")) {
					ToastUtil.showShotToast(R.string.no_login_tip);
					Util.startActivity(ChapterListActivity.this,
							LoginActivity.class, null, null);
				} else {
					if (pingfen_lay.getVisibility() == View.INVISIBLE) {
						pingfen_lay.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.chapter_list);
		// currentActivity is set first. initView then registers the list handler before initData
		// sends the request, so the reply has a receiver.
		LogicFace.currentActivity = this;
		initView();
		initData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogicFace.currentActivity = this;
		// A new intent is acted on when the book shown here is no longer the one playing, or when it
		// asks for another book. Otherwise its extras are ignored and the current list stays.
		if(!LogicFace.getInstance().getPlayingBookId().equals(id) || !id.equals(intent.getStringExtra("id"))){
			initNewData(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogicFace.currentActivity = this;
		// Each time the screen becomes visible it is resynced to the playlist's selection. A fresh
		// GetBuyManager is made, and both purchase handlers are registered on it and on BuyManager
		// again.
		isLoading = false;
		if (playList != null) {
			index = playList.getSelected();
			adapter.setSelected(index);
			adapter.notifyDataSetChanged();
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
		}
		manager =new GetBuyManager();
		manager.registerHandler(getBuyHandler);
		BuyManager.getInstance().registerHandler(buyHandler);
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
		fav_op = (Button) findViewById(R.id.fav);
		pinfen_op = (Button) findViewById(R.id.pinlun);
		fav_tip = (TextView) findViewById(R.id.tip);
		score_bar = (RatingBar) findViewById(R.id.rating);
		pingfen_lay = findViewById(R.id.pinfen_lay);
		pingfen_lay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the panel, registers scoreHandler, and then sends the current rating for
				// the book id.
				pingfen_lay.setVisibility(View.INVISIBLE);
				ScoreManager.getInstance().registerHandler(scoreHandler);
				ScoreManager.getInstance().sendScore(id,
						score_bar.getRating());
			}
		});
		tipAnimation = AnimationUtils.loadAnimation(this, R.anim.tip);
		pre_chapter.setOnClickListener(preListener);
		reset_chapter.setOnClickListener(stopListener);
		next_chapter.setOnClickListener(nextListener);
		startAndPauseButton.setOnClickListener(playListener);
		fav_op.setOnClickListener(favListener);
		pinfen_op.setOnClickListener(pinfenListener);
		setSeekBarListener();
		ChapterListManager.getInstance().registerHandler(handler);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			name = intent.getStringExtra("name");
			id = intent.getStringExtra("id");
			TextView title = (TextView) findViewById(R.id.list_title);
			title.setText(name);
			fromList = intent.getStringExtra("isSecondList");
			// The intent must carry "isSecondList". With "0" it must also carry numeric "index"
			// and "time" extras. The index is 1-based, so "3" gives index 2.
			if (fromList.equals("0")) {
				index = Integer.parseInt(intent.getStringExtra("index")) - 1;
				latest_index = index;
				time_position = Integer
						.parseInt(intent.getStringExtra("time"));
				adapter = new ChapterAdapter(true);
			} else {
				adapter = new ChapterAdapter(true);
			}
			adapter.registHandler(downHandler);
			// The adapter is built before the request is sent, because handler fills it when the
			// reply arrives.
			ChapterListManager.getInstance().getChapterList(id);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
	}
	private void initNewData(Intent intent) {
		if (intent != null) {
			// The new book's first pick opens its own playlist, as in a new screen.
			isFirst = true;
			index = -1;
			name = intent.getStringExtra("name");
			id = intent.getStringExtra("id");
			TextView title = (TextView) findViewById(R.id.list_title);
			title.setText(name);
			fromList = intent.getStringExtra("isSecondList");
			if (fromList.equals("0")) {
				index = Integer.parseInt(intent.getStringExtra("index")) - 1;
				latest_index = index;
				time_position = Integer
						.parseInt(intent.getStringExtra("time"));
				adapter = new ChapterAdapter(true);
			} else {
				adapter = new ChapterAdapter(true);
			}
			adapter.registHandler(downHandler);
			ChapterListManager.getInstance().getChapterList(id);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
	}

	private void setSeekBarListener() {
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only moves made by the user update the label and the target. Updates from
				// onTrackProgress leave currentProgress as it is.
				if (!isNetError) {
					if (index != -1) {
						if (!isLoading
								&& !positin_time.getText().equals("--:--")) {
							if (fromUser) {
								currentProgress = progress;
								positin_time
										.setText(Util			
												.longTimeToString(progress));
							}
						}
					} else {
						ToastUtil.showShotToast(R.string.play_error);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (!isNetError) {
					if (index != -1) {
						if (!isLoading
								&& !positin_time.getText().equals("--:--")) {
							// A release without a drag seeks to where the thumb is.
							currentProgress = seekBar.getProgress();
							// Dragging pauses playback. onStopTrackingTouch then seeks to
							// currentProgress, under the same loading and "--:--" checks.
							getPlayEngine().removeTimeTask();
							getPlayEngine().pause();
						}
					} else {
						ToastUtil.showShotToast(R.string.play_error);
					}
				}

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (!isNetError) {
					if (index != -1) {
						if (!isLoading
								&& !positin_time.getText().equals("--:--")) {
							getPlayEngine().seekTo(currentProgress);
						}

					} else {
						ToastUtil.showShotToast(R.string.play_error);
					}
				}
			}
		});
	}

	private void onLoad(int size, List<ChapterItem> data) {
		// On "1" the screen reattaches only when this book is the one saved as playing. Otherwise
		// it resumes the intent's chapter: with "index" "3" and "time" "45000", it plays position
		// 2 with to_position 45000.
		if (fromList.equals("1")) {
			if (LogicFace.getInstance().getPlayingBookId()
					.equals(id) && playList != null) {
				restore();
			}
		} else {
			if (playList == null) {
				return;
			}
			getPlayEngine().removeTimeTask();
			LogicFace.getInstance().savePlayingBookId(id);
			adapter.setSelected(index);
			getPlayEngine().openPlaylist(playList, FusionCode.TAG_CHAPTER);
			playList.setSelected(index);
			LogicFace.getInstance().savePlayingId(playList.getInfo(index).audio_id);
			LogicFace.getInstance().to_position = time_position;
			LogicFace.getInstance().isSeek_to = true;
			PageManager.getInstance()
					.saveChapterData(id, name);
			getPlayEngine().play();
			// Saved after play(), which files the track it replaces under that track's index.
			LogicFace.getInstance().savePlayingIndex(String.valueOf(index + 1));
			LogicFace.getInstance().setPlayerEngineListener(mPlayerEngineListener);
		}
	}

	private void restore() {
		// index is recovered from the saved playing id, so the row matches the track the engine
		// holds rather than any intent extra.
		getPlayEngine().openPlaylist(playList, FusionCode.TAG_CHAPTER);
		index = playList.getIndex(LogicFace.getInstance()
				.getPlayingId());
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
	private PlayerEngine getPlayEngine() {
		// Looked up from LogicFace on every call and not cached.
		return LogicFace.getInstance().getPlayerEngineInterface();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowId) {
		// Clicks on the row already selected, or made while busy, are ignored.
		if (view == null || index == position) {
			return;
		}
		if (isLoading) {
			return;
		}
		isLoading = true;
		index = position;
		adapter.setSelected(index);
		adapter.notifyDataSetChanged();
		// The first pick for a book goes through initMusic. Later picks choose within the playlist
		// that is already open.
		if (isFirst) {
			initMusic(position);
		} else {
			if (!needMoney(adapter.getItem(index))) {
				seekBar.setProgress(0);
				seekBar.setMax(0);
				getPlayEngine().removeTimeTask();
				LogicFace.getInstance().savePlayingBookId(id);
				LogicFace.getInstance().savePlayingId(
						playList.getInfo(position).audio_id);
				PageManager.getInstance()
						.saveChapterData(id, name);
				getPlayEngine().choose(position);
			} else {
				op_type =OP_CHOOSE;
			}
		}
	}

	// 判断是否需要去购买
	public boolean needMoney(ChapterItem info) {
		// Returns false for a chapter that is downloaded or priced "0". Otherwise it returns true
		// after either opening the login screen when uid is empty, or sending the status check and
		// storing downObject. After a true result the caller must set op_type. When the user comes
		// back from login, onStart clears isLoading.
		if (DownloadManager.getInstance().downloadedId.contains(info.id)) {
			return false;
		}
		if (!info.coin.equals("0") && !info.coin.equals("0")) {
			if (LogicFace.getInstance().uid.equals("")) {
				ToastUtil.showShotToast(R.string.buy_no_login_tip);
				waitingBar.setVisibility(View.INVISIBLE);
				startAndPauseButton.setVisibility(View.VISIBLE);
				Util.startActivity(this, LoginActivity.class, null, null);
				return true;
			} else {
				isPaying = true;
				downObject = info;
				manager.getStatus(info.id);
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public void onLeftClick(int index) {
		// Deletes both the download record and the file named SD_PATH + DOWNLOAD_PATH + chapter id
		// for the chapter at that position. The rows are refreshed in either case.
		if(index!=-1){
			String id = adapter.getItem(index).id;
			DownloadManager.getInstance().delDownloadedFromDb(id);
			FileHelper.deleteDownloadFile(FusionCode.SD_PATH
					+ FusionCode.DOWNLOAD_PATH + id);
		}
		adapter.notifyDataSetChanged();
	}

	public void setOP(int type) {
		op_type = type;
	}

	public void initMusic(int position) {
		// Clears any pending seek, so a chapter picked by hand starts at its beginning. The
		// current track is stopped before this book's playlist is opened.
		LogicFace.getInstance().isSeek_to = false;
		LogicFace.getInstance().to_position = 0;
		isFirst = false;
		ChapterItem item = adapter.getItem(position);
		if (playList != null) {
			getPlayEngine().removeTimeTask();
			getPlayEngine().stop();
			getPlayEngine().openPlaylist(playList, FusionCode.TAG_CHAPTER);
			LogicFace.getInstance().setPlayerEngineListener(mPlayerEngineListener);
			if (!needMoney(item)) {
				LogicFace.getInstance().savePlayingBookId(id);
				LogicFace.getInstance().savePlayingId(
						playList.getInfo(position).audio_id);
				PageManager.getInstance()
						.saveChapterData(id,
								name);
				getPlayEngine().choose(position);
			} else {
				op_type = OP_CHOOSE;
			}
		}
	}

	@Override
	public void onPayClick(int value) {
		// -1 means the dialog was cancelled: clear the busy flags, hide the spinner and put the
		// selection back on the chapter the playlist holds. Any other value is the adapter
		// position of the chapter to buy.
		if (value == -1) {
			isLoading = false;
			isPaying = false;
			index = playList.getSelected();
			adapter.setSelected(index);
			adapter.notifyDataSetChanged();
			waitingBar.setVisibility(View.INVISIBLE);
			startAndPauseButton.setVisibility(View.VISIBLE);
		} else {
			// buyHandler is registered again before buying, so the result reaches this screen.
			String id = adapter.getItem(value).id;
			BuyManager.getInstance().registerHandler(buyHandler);
			BuyManager.getInstance().buy(id);
		}
	}

	public void setType(int value) {
		op_type = value;
	}

	public void setDownIndex(int index) {
		download_index = index;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is swallowed with loading_tip while the spinner is visible. Any other key, or
			// back with no spinner, goes to the default handling.
			if (waitingBar.getVisibility() == View.VISIBLE) {
				ToastUtil.showShotToast(R.string.loading_tip);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
