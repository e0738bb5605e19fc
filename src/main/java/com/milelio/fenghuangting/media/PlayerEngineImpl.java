/*
 * Plays the selected track of a Playlist through one MediaPlayer subclass at a time and reports
 * selection, start, pause, stop, progress and errors to one listener. play() keeps the current
 * player only when its audio_id and type match the selection; otherwise cleanUp() saves or drops
 * the listening record and releases it, and build() creates a new player and prepares it
 * asynchronously. A play request made while a player is preparing is remembered and carried out by
 * the prepared callback. A Handler runnable reads position and duration every 500 ms into progress
 * and total, which cleanUp() and the completion callback then use.
 */
package com.milelio.fenghuangting.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.MusicSceneRecoverManager;
import com.milelio.fenghuangting.logic.PageManager;
import com.milelio.fenghuangting.logic.PayManager;
import com.milelio.fenghuangting.logic.online.LatestManager;
import com.milelio.fenghuangting.ui.bean.AudioInfo;
import com.milelio.fenghuangting.ui.bean.LatestInfo;
import com.milelio.fenghuangting.ui.bean.Playlist;
import com.milelio.fenghuangting.util.Util;

import java.io.IOException;

public class PlayerEngineImpl implements PlayerEngine {

	/**
	 * Error -1 is tolerated this many times in a run; for example, failures at 0, 200, 400 and 600
	 * ms count 1, 2, 3, 4, and the fourth stops playback.
	 */
	private static final int ACCEPTABLE_FAIL_NUMBER = 3;
	/**
	 * Window in ms, measured from the first failure of a run, because mLastFailTime is set only
	 * when the count resets.
	 */
	private static final long FAIL_TIME_FRAME = 1000;

	/**
	 * Last polled position in ms; build() resets it to 0, and play() uses 0 to tell that a track
	 * is fresh when a seek is pending.
	 */
	private int progress;
	private int total;
	private long mTimesFailed; // Playback failures within frame
	private long mLastFailTime; // system time of last playback failure

	private PlayerEngineListener mPlayerEngineListener;
	private InternalMediaPlayer mCurrentMediaPlayer;
	private Playlist mPlaylist;
	private Handler mHandler = new Handler();

	@Override
	public Playlist getPlaylist() {
		return mPlaylist;
	}

	@Override
	public boolean isPlaying() {
		// A player that is still preparing reports false without being asked.
		return ((mCurrentMediaPlayer != null) && (!mCurrentMediaPlayer.preparing)) ? mCurrentMediaPlayer.isPlaying()
				: false;
	}

	@Override
	public void next() {
		if (mPlaylist != null) {
			mPlaylist.selectNext();
			mPlayerEngineListener.onSelected(mPlaylist.getSelected());
			play();
		}
	}

	@Override
	public void openPlaylist(Playlist playlist, int page_tag) {
		// An empty playlist is stored as null, so every other method treats it as having no
		// playlist.
		if (!playlist.isEmpty()) {
			mPlaylist = playlist;
		} else {
			mPlaylist = null;
		}

	}

	@Override
	public void pause() {
		if (mCurrentMediaPlayer != null) {
			// Pausing during preparation only cancels the queued start; the player itself is not
			// paused.
			if (mCurrentMediaPlayer.preparing) {
				// waiting to play.
				mCurrentMediaPlayer.playAfterPrepare = false;
			} else {
				if (mCurrentMediaPlayer.isPlaying()) {
					mCurrentMediaPlayer.pause();

					if (null != mPlayerEngineListener) {
						mPlayerEngineListener.onTrackPause();
					}
				}
			}
		}
	}

	@Override
	public void play() {
		// Cancels the poller first so that a repeated play() does not post a second copy; it is
		// posted again below only when playback starts or seeks.
		removeTimeTask();
		if (null != LogicFace.getInstance().service && mPlaylist != null)
			LogicFace.getInstance().service.showNotification(mPlaylist.getSelectedInfo().title_name, mPlaylist
					.getSelectedInfo().name);
		if (mPlaylist != null) {
			if (mCurrentMediaPlayer == null) {
				// no player
				mCurrentMediaPlayer = build(mPlaylist.getSelectedInfo());
			}
			if (mCurrentMediaPlayer != null) {
				// A track with the same audio_id but a different type still gets a new player.
				if (!mCurrentMediaPlayer.info.audio_id.equals(mPlaylist.getSelectedInfo().audio_id)
						|| mCurrentMediaPlayer.info.type != mPlaylist.getSelectedInfo().type) {
					// playing song does not match playlist selection
					cleanUp();
					mCurrentMediaPlayer = build(mPlaylist.getSelectedInfo());
				}
			}
			// the player could not be built
			if (mCurrentMediaPlayer == null)
				return;
			// Start is attempted only on a prepared player that is not already playing; a call
			// while it plays does nothing.
			if (!mCurrentMediaPlayer.preparing) {
				if (!mCurrentMediaPlayer.isPlaying()) {
					Log.e("start  ", "Player [playing] " + mCurrentMediaPlayer.info.path);
					mHandler.postDelayed(UpdatePositionThread, 500);
					if (!LogicFace.getInstance().isSeek_to) {

						mCurrentMediaPlayer.start();
					} else {
						// A pending seek on a fresh track (progress still 0) seeks instead of
						// starting; onSeekComplete then starts playback. The seek is done once,
						// so the tracks after it start from the beginning.
						if (progress == 0) {
							mCurrentMediaPlayer.seekTo(LogicFace.getInstance().to_position);
							LogicFace.getInstance().isSeek_to = false;
						} else
							mCurrentMediaPlayer.start();
					}
					// Called on the seek path too, before onSeekComplete has started playback.
					mPlayerEngineListener.onTrackStart();
				}
			} else {
				// play after it gets prepared.
				mCurrentMediaPlayer.playAfterPrepare = true;
			}
		}
	}

	@Override
	public void prev() {
		if (mPlaylist != null) {
			mPlaylist.selectPrev();
			mPlayerEngineListener.onSelected(mPlaylist.getSelected());
			play();
		}
	}

	@Override
	public void stop() {
		if (mPlayerEngineListener != null)
			mPlayerEngineListener.onTrackStop();

		cleanUp();
	}

	/**
	 * Returns a player that is already preparing with all callbacks attached, or null after
	 * releasing it when the path is empty or setDataSource fails.
	 */
	private InternalMediaPlayer build(final AudioInfo info) {

		// The first play of a type 1 track creates a listening record keyed by info.id.
		if (info.type == 1 && !LatestManager.getInstance().hasData(info.id)) {

			LatestInfo temp = new LatestInfo();
			temp.book_id = info.id;
			temp.name = info.title_name;
			temp.number = String.valueOf(info.number);

			LatestManager.getInstance().addData(temp);
		}
		// A new track starts from progress 0, so a pending seek applies to it.
		progress = 0;
		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
		String path = info.path;
		if (path.length() == 0) {
			// stop() here releases the current player and sets mCurrentMediaPlayer to null before
			// this method returns null.
			stop();
			mediaPlayer.release();
			mediaPlayer = null;
		} else {
			try {
				// A downloaded track plays from the local file named by its audio_id instead of
				// info.path.
				if (DownloadManager.getInstance().downloadedId.contains(info.audio_id)) {
					path = FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH + info.audio_id;
				}
				mediaPlayer.setDataSource(path);
				mediaPlayer.info = info;
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {

						// Advances only when auto-play is on and this is not the last item;
						// otherwise the notification is removed and playback stops.
						if (!mPlaylist.isLast() && LogicFace.getInstance().isAuto) {

							removeTimeTask();
							// The pay dialog is dismissed only once the poller has recorded a
							// nonzero position and duration.
							if (progress != 0 && total != 0) {
								if (null != LogicFace.payDialog)
									LogicFace.payDialog.dismiss();

							}

							// playing next audio
							int position = mPlaylist.getSelected();
							// The next item's info is read first so its price can be checked
							// before advancing; if needMoney returns true, nothing further happens
							// and the finished player stays in place.
							AudioInfo info = mPlaylist.getInfo(position + 1);

							// On the download page the next track plays without the payment check.
							if (PageManager.getInstance().getPageType() == FusionCode.TAG_DOWNPAGE) {
								MusicSceneRecoverManager.getInstance().setPlayingId(info.audio_id);
								next();
							} else {
								if (!PayManager.getInstance().needMoney(info.audio_id, info.price, position + 1)) {
									if (PageManager.getInstance().getPageType() == FusionCode.TAG_CHAPTER)
										LogicFace.getInstance().savePlayingId(info.audio_id);
									else {
										MusicSceneRecoverManager.getInstance().setPlayingId(info.audio_id);
									}

									next();
								}

							}

						} else {
							if (null != LogicFace.getInstance().service)
								LogicFace.getInstance().service.removeNotify();
							stop();
						}
					}
				});

				// Final copy for the prepared callback, which compares its info with the
				// selection.
				final InternalMediaPlayer player = mediaPlayer;
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {

						player.preparing = false;

						// do nothing if playing info does not match
						if (mPlaylist.getSelectedInfo() == player.info) {
							if (player.playAfterPrepare) {

								player.playAfterPrepare = false;
								play();
							}
						}
					}
				});

				mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, final int percent) {
					}
				});

				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Every completed seek starts playback, so seeking on a paused track
						// resumes it.
						mp.start();
					}
				});

				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.e("OnError ", "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
						boolean processed = false;

						// Unknown errors stop playback at once; only what == -1 goes through the
						// counted retry window.
						if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
							stop();
							processed = true;

							// Alert activity to error
							if (mPlayerEngineListener != null) {
								mPlayerEngineListener.onTrackStreamError(what);
							}
						} else if (what == -1) {

							long currentTime = System.currentTimeMillis();
							if (currentTime - mLastFailTime > FAIL_TIME_FRAME) {
								// we are out of time frame. resets attempts
								mTimesFailed = 1;
								mLastFailTime = currentTime;
								Log.e("OnError ", "PlayerEngineImpl " + mTimesFailed + " fail within FAIL_TIME_FRAME");

							} else {
								mTimesFailed++;

								if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
									Log.e("OnError ", "PlayerEngineImpl too many fails, aborting playback");

									// Done with Player
									stop();
									processed = true;

									// Alert activity to error
									if (mPlayerEngineListener != null) {
										mPlayerEngineListener.onTrackStreamError(what);
									}

								}// to many fails
							}
						}

						// Returning false makes MediaPlayer call the completion listener, which
						// may then advance to the next track.
						return processed;
					}
				});

				// Set before prepareAsync so that play() and seekTo() calls made in the meantime
				// are queued instead of acting on an unprepared player.
				mediaPlayer.preparing = true;
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (IOException e) {
				e.printStackTrace();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		return mediaPlayer;
	}

	private void cleanUp() {
		// The book id set for the playing chapter list decides whether a listening record is saved
		// before the player is released.
		String id = LogicFace.getInstance().latest_bookId;
		// Filed once: the next chapter-list track start sets the book again.
		LogicFace.getInstance().latest_bookId = "";
		if (!id.equals("")) {
			if (LatestManager.getInstance().hasData(id)) {
				LatestInfo temp = new LatestInfo();
				temp.book_id = id;
				temp.chapter_index = LogicFace.getInstance().getPlayingIndex();

				// Compares whole seconds: progress 30000 with total 61900 saves "30 s" as a resume
				// time; 61500 with 61900 (both 61) counts as finished and deletes the record
				// unless auto-play is on.
				if (progress / 1000 != total / 1000) {
					temp.current_time = Util.longTimeToString(progress);
					LatestManager.getInstance().updateDb(temp);

				} else {

					if (!LogicFace.getInstance().isAuto)
						LatestManager.getInstance().delData(temp.book_id);
				}
			}
		}
		if (mCurrentMediaPlayer != null) {
			try {
				// stop() can throw in some states, such as preparing; release() in finally runs
				// either way and clears the field.
				mCurrentMediaPlayer.stop();
			} catch (IllegalStateException e) {
				// presume has already been stopped()
			} finally {
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}

	@Override
	public void setListener(PlayerEngineListener playerEngineListener) {
		mPlayerEngineListener = playerEngineListener;
	}

	@Override
	public void removeTimeTask() {
		mHandler.removeCallbacks(UpdatePositionThread);
	}

	/**
	 * Reposts itself every 500 ms while a listener is set and stops rescheduling once it is null;
	 * exceptions from the player are printed, and the loop keeps going.
	 */
	private Runnable UpdatePositionThread = new Runnable() {

		@Override
		public void run() {
			if (null != mPlayerEngineListener) {
				if (null != mCurrentMediaPlayer) {

					try {
						progress = mCurrentMediaPlayer.getCurrentPosition();
						total = mCurrentMediaPlayer.getDuration();

						mPlayerEngineListener.onTrackProgress(progress, total);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mHandler.postDelayed(this, 500);

			}
		}
	};

	@Override
	public void seekTo(int progress) {
		// play() first so the selected track has a player before seeking. With no player there is
		// nothing to seek; a track still preparing seeks through play() once it is prepared.
		play();
		if (mCurrentMediaPlayer == null) {
			return;
		}
		if (mCurrentMediaPlayer.preparing) {
			// The pending seek is kept in LogicFace; play() applies it once the prepared callback
			// calls it with progress still 0.
			LogicFace.getInstance().to_position = progress;
			LogicFace.getInstance().isSeek_to = true;
		} else {
			mCurrentMediaPlayer.seekTo(progress);
		}
	}

	/**
	 * info identifies the track for the match check in play(); preparing and playAfterPrepare
	 * carry a queued start across asynchronous preparation.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		public AudioInfo info;
		public boolean preparing = false;
		public boolean playAfterPrepare = false;
	}

	@Override
	public void choose(final int index) {

		if (mPlaylist != null) {
			// Selection is set before the listener is notified, so onSelected receives the new
			// index.
			mPlaylist.setSelected(index);
			mPlayerEngineListener.onSelected(mPlaylist.getSelected());
			play();
		}
	}

}
