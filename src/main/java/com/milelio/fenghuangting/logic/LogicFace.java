/*
 * Central application state kept in one lazily created instance plus static fields: screen
 * metrics, app version and device id, the database helper, settings loaded from preferences, the
 * current activity and what is playing. Player commands go through an inner facade engine. It
 * forwards each command to the service's engine once setConcretePlayerEngine has supplied one, and
 * otherwise starts MediaPlayerService with an action string. init must run after currentActivity
 * is set, because file and preference setup use that activity. It must also run before the
 * settings and sleep timer methods, which need the preferences and alarm manager it creates.
 */
package com.milelio.fenghuangting.logic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.TabHost;
import android.widget.Toast;

import com.milelio.fenghuangting.db.DBHelper;
import com.milelio.fenghuangting.media.MediaPlayerService;
import com.milelio.fenghuangting.media.PlayerEngine;
import com.milelio.fenghuangting.media.PlayerEngineListener;
import com.milelio.fenghuangting.ui.activity.online.OnlineActivity;
import com.milelio.fenghuangting.ui.bean.ChapterItem;
import com.milelio.fenghuangting.ui.bean.DownItem;
import com.milelio.fenghuangting.ui.bean.Playlist;
import com.milelio.fenghuangting.ui.dialog.PayingDialog;
import com.milelio.fenghuangting.util.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

public class LogicFace {
	private PlayerEngine mIntentPlayerEngine;
	/**
	 * Set by setConcretePlayerEngine; while null, player commands are sent as service intents
	 * instead.
	 */
	private PlayerEngine mServicePlayerEngine;
	private PlayerEngineListener mPlayerEngineListener;
	/**
	 * Last playlist handed to openPlaylist, kept here even when the service is not yet running.
	 */
	private Playlist mPlaylist;

	public boolean isAuto = false;
	private SharedPreferences mPrefs;

	public static int screenWidth;
	public static int screenHeight;
	public static float density;

	public Handler downLoadingHandler;
	public MediaPlayerService service;
	public List<ChapterItem> book_chapter_data;

	public static DBHelper db;
	public boolean isSeek_to;
	public int to_position;
	public static Timer timer = new Timer();
	public static boolean sdCardIsExist = true;

	public static String engine_version = "1.0";
	public static String deviceId;
	public static TabHost tabHost;
	public static Toast myToast;
	public static PayingDialog payDialog;
	public static Activity currentActivity;
	public static OnlineActivity homeActivity;
	public boolean isSleep = false;
	/**
	 * Sleep timer length in minutes, loaded from the "time" preference and defaulting to 30.
	 */
	public int sleep_time = 30;
	private PendingIntent sender;
	private AlarmManager am;
	private static LogicFace instance = null;
	private String playingId = "";
	private String playingBook_id = "";
	private String playingNews_id = "";
	/**
	 * Previous book id as tracked by savePlayingBookId; separate from the public latest_bookId
	 * field, which nothing in this class updates.
	 */
	private String lateset_Book_id = "";
	/**
	 * Chapter index kept as a string, starting at "1".
	 */
	private String playing_index = "1";
	public String uid = "";
	public Vector<DownItem> data = new Vector<DownItem>();
	private boolean isFirst = true;
	public String latest_bookId = "";

	private LogicFace() {

	}

	public static LogicFace getInstance() {
		if (instance == null) {
			instance = new LogicFace();
		}
		return instance;
	}

	/**
	 * Order matters: metrics and version come first, then the database once per process, then
	 * files and preferences, then manager data, and last the alarm manager that openSleep depends
	 * on.
	 */
	public void init(Activity activity) {
		initSystemParams(activity);
		if (db == null) {
			db = new DBHelper(activity);
		}
		initFile();
		initData();
		am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	public void initData() {
		DownloadManager.getInstance().initData();
		FavoriteManager.getInstance().init();
		ImageManager.getInstance().init();
	}

	public void initFile() {
		// A missing private files directory is created indirectly: opening a private file makes
		// the platform create the directory, and the empty file is closed straight away.
		File f = new File("/data/data/com.milelio.fenghuangting/files/");
		if (!f.exists()) {
			FileOutputStream fos;
			try {
				fos = currentActivity.openFileOutput("create",
						Context.MODE_PRIVATE);
				fos.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		FileHelper.makeDir();
		mPrefs = currentActivity.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		// Missing keys fall back to first run, auto off and a 30 minute sleep time.
		isFirst = mPrefs.getBoolean("isFirst", true);
		isAuto = mPrefs.getBoolean("auto", false);
		sleep_time = mPrefs.getInt("time", 30);
		// On the first run only, the download folder on external storage is emptied and the flag
		// is committed, so later starts skip this step.
		if (isFirst) {
			FileHelper.delAllFile(FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH);
			mPrefs.edit().putBoolean("isFirst", false).commit();
		}
	}

	public static void initSystemParams(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// These locals shadow the static fields, which is why the assignments below qualify the
		// static names with the class.
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		LogicFace.screenWidth = screenWidth;
		LogicFace.screenHeight = screenHeight;
		density = dm.density;

		try {

			String packName = activity.getPackageName();
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					packName, 0);
			// If the package lookup fails, engine_version keeps its previous value, "1.0" on a
			// fresh start.
			engine_version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Activity.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();

	}

	/**
	 * Facade the UI talks to. Each command goes to the service's engine when one is registered;
	 * otherwise it starts MediaPlayerService with a matching action so the service can carry it
	 * out once started.
	 */
	private class IntentPlayerEngine implements PlayerEngine {

		@Override
		public void play() {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.play();
			} else {
				startAction("play");
			}
		}

		@Override
		public void pause() {
			// Pause has no intent fallback: with no service engine it does nothing.
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.pause();
			}
		}

		@Override
		public void stop() {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.stop();
			} else {
				startAction("stop");
			}
		}

		@Override
		public boolean isPlaying() {
			// Reports not playing whenever the service engine is absent.
			return mServicePlayerEngine == null ? false : mServicePlayerEngine
					.isPlaying();
		}

		@Override
		public void next() {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.next();
			} else {
				startAction("next");
			}
		}

		@Override
		public void prev() {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.prev();
			} else {
				startAction("prev");
			}
		}

		@Override
		public void openPlaylist(Playlist playlist, int page_tag) {
			// The playlist and page type are stored even with no service, so getPlaylist and
			// fetchPlaylist still return it; only the forwarding is skipped.
			mPlaylist = playlist;
			PageManager.getInstance().setPageType(page_tag);
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.openPlaylist(playlist, page_tag);
			}
		}

		@Override
		public Playlist getPlaylist() {
			return mPlaylist;
		}

		private void startAction(String action) {
			Intent intent = new Intent(currentActivity, MediaPlayerService.class);
			intent.setAction(action);
			currentActivity.startService(intent);
		}

		/**
		 * Carries the number under the extra key "positon", used for both seek progress and
		 * chapter index.
		 */
		private void startAction(String action, int positon) {
			Intent intent = new Intent(currentActivity, MediaPlayerService.class);
			intent.setAction(action);
			intent.putExtra("positon", positon);
			currentActivity.startService(intent);
		}

		@Override
		public void setListener(PlayerEngineListener playerEngineListener) {
			mPlayerEngineListener = playerEngineListener;
			// Before the service is up the listener is only kept; the service takes it when created.
			if (mServicePlayerEngine != null && mPlayerEngineListener != null) {
				// The listener is handed to the service object itself, so the public service field
				// must be set whenever a service engine is registered.
				LogicFace.getInstance().service
						.setUiListener(mPlayerEngineListener);
			}
		}

		@Override
		public void seekTo(int progress) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.seekTo(progress);
			} else {
				startAction("seek_to", progress);
			}

		}

		@Override
		public void choose(int index) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.choose(index);
			} else {
				startAction("choose", index);
			}

		}

		@Override
		public void removeTimeTask() {
			startAction("remove_task");
		}
	}

	/**
	 * Created on first request and reused, so every caller shares one facade.
	 */
	public PlayerEngine getPlayerEngineInterface() {
		if (mIntentPlayerEngine == null) {
			mIntentPlayerEngine = new IntentPlayerEngine();
		}
		return mIntentPlayerEngine;
	}

	public void setConcretePlayerEngine(PlayerEngine playerEngine) {
		mServicePlayerEngine = playerEngine;
	}

	public Playlist fetchPlaylist() {
		return mPlaylist;
	}
	
	public void setPlayerEngineListener(PlayerEngineListener l) {
		// Routed through the facade so the listener also reaches an already running service.
		getPlayerEngineInterface().setListener(l);
	}

	public PlayerEngineListener fetchPlayerEngineListener() {
		return mPlayerEngineListener;
	}

	public void savePlayingId(String id) {
		playingId = id;
	}

	/**
	 * Clears any news id, then shifts the ids. With an empty current id, "A" sets both to "A"; a
	 * later "B" leaves latest at "A" and current at "B". Latest therefore holds the book played
	 * before the current one.
	 */
	public void savePlayingBookId(String id) {
		playingNews_id = "";
		if (!playingBook_id.equals("")) {
			lateset_Book_id = playingBook_id;
			playingBook_id = id;
		} else {
			lateset_Book_id = id;
			playingBook_id = id;
		}

	}

	/**
	 * Switching to a news item clears both book ids, so the next savePlayingBookId starts fresh.
	 */
	public void savePlayingNewsId(String id) {
		playingNews_id = id;
		lateset_Book_id = "";
		playingBook_id = "";
	}

	public void savePlayingIndex(String index) {
		playing_index = index;
	}

	public String getPlayingId() {
		return playingId;
	}

	public String getPlayingBookId() {
		return playingBook_id;
	}

	public String getPlayingNewsId() {
		return playingNews_id;
	}

	public String getPlayingIndex() {
		return playing_index;
	}

	public String getLatest_bookId() {

		return lateset_Book_id;
	}

	public void setHandler(Handler handler) {
		downLoadingHandler = handler;
	}

	public void saveAuto(boolean value) {
		// Committed synchronously before the field changes; this needs init to have loaded mPrefs.
		mPrefs.edit().putBoolean("auto", value).commit();
		isAuto = value;
	}

	public void saveSleepTime(int value) {
		mPrefs.edit().putInt("time", value).commit();
		sleep_time = value;
		// Saving a time also starts the sleep timer with the new length.
		openSleep(true);
	}

	/**
	 * Schedules an "alarm" intent for MediaPlayerService. Cancelling first replaces any earlier
	 * alarm, because the same request code and intent match the old PendingIntent. With 30 minutes
	 * the trigger is now + 30 × 60 × 1000 = 1,800,000 ms, and the product is computed in int.
	 */
	public void openSleep(boolean value) {
		isSleep = value;
		if (isSleep) {
			Intent intent = new Intent(currentActivity, MediaPlayerService.class);
			intent.setAction("alarm");
			sender = PendingIntent.getService(currentActivity, 0, intent, 0);
			am.cancel(sender);
			long now = System.currentTimeMillis();
			am.set(AlarmManager.RTC_WAKEUP, sleep_time * 60 * 1000 + now,
					sender);
		} else {
			// sender stays null until openSleep(true) has run, so turning the timer off before
			// then cancels nothing.
			if (sender != null) {
				am.cancel(sender);
			}
		}

	}

	public void updateDownData(String id) {
		// Removes at most the first item with a matching chapter id; the break right after removal
		// ends the loop before the iterator moves on over the changed Vector.
		for (DownItem item : data) {
			if (item.chapter_id.equals(id)) {
				data.remove(item);
				break;
			}
		}
	}
}
