/*
 * Drives the Robolectric environment for the app. setUp creates a fresh stub backend and clears
 * app state. start runs the cover screen and hands over to the home screen, while next,
 * startServices, idle and waitFor do what Android would do between steps. All state is static and
 * shared, so each test calls setUp before start, and each setUp replaces the previous backend.
 * Service intents are read from the shadow application and fed into one MediaPlayerService, which
 * tests reach through service.
 */
package com.milelio.fenghuangting.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.media.MediaPlayerService;
import com.milelio.fenghuangting.stub.StubBackend;
import com.milelio.fenghuangting.ui.activity.ChapterListActivityTest;
import com.milelio.fenghuangting.ui.activity.HomeActivity;
import com.milelio.fenghuangting.ui.activity.LogoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android would do and Robolectric leaves to the caller: the stub backend
 * behind the proxy, a mounted SD card, media with a duration, launching the activities and the
 * service that the app starts, and running the main looper. Shared by the start and the tests.
 */
public final class Host {
	/**
	 * Every track reports this length, so playing TRACK_MS + 1000 ms is enough to cross a track's
	 * end.
	 */
	public static final int TRACK_MS = 60000;
	/** A stream takes a moment to prepare, longer than a service intent takes to arrive. */
	public static final int PREPARE_MS = 100;
	/**
	 * Each name is resolved under com.milelio.fenghuangting.logic, with any subpackage prefix.
	 * Each class must declare a static field named instance, or setUp throws.
	 */
	private static final String[] SINGLETONS = { "LogicFace", "DownloadManager", "FavoriteManager",
			"ImageManager", "PageManager", "PayManager", "VersionManager", "MusicSceneRecoverManager",
			"more.AppManager", "more.LoginManager", "more.RegistManager", "online.BookListManager",
			"online.BookStatusManager", "online.BuyManager", "online.ChapterListManager", "online.HotManager",
			"online.LatestManager", "online.NewsListManager", "online.OnlineFirstManager",
			"online.OnlineSecondManager", "online.ScoreManager", "online.SearchManager" };

	public static StubBackend backend;
	public static MediaPlayerService service;
	private static ServiceController<MediaPlayerService> serviceController;

	private Host() {
	}

	/** A fresh device: new backend behind the proxy, SD card mounted, app singletons cleared. */
	public static StubBackend setUp() throws Exception {
		// The previous test's backend is stopped before a new one takes its place.
		if (backend != null) {
			backend.stop();
		}
		backend = new StubBackend();
		backend.start();
		backend.useAsProxy();
		// Makes Util.isExistSD see a mounted card, so SD_PATH gets set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName("com.milelio.fenghuangting.logic." + name);
			var f = c.getDeclaredField("instance");
			f.setAccessible(true);
			// Each static instance is set to null, which drops whatever an earlier test left
			// there.
			f.set(null, null);
		}
		// LogicFace's other static state is reset by hand: no database, a card present and no pay
		// dialog.
		LogicFace.db = null;
		LogicFace.sdCardIsExist = true;
		LogicFace.payDialog = null;
		// Dropping these makes the next startServices build a new service.
		service = null;
		serviceController = null;
		return backend;
	}

	/** The backend is gone: requests fail as they do with no network. */
	public static void backendDown() {
		// The proxy keeps pointing at the port the stopped backend used. Requests then hit a
		// closed port and fail as they would with no network.
		int port = backend.getPort();
		backend.stop();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** A backend is back, with the data it starts with. */
	public static void backendUp() throws Exception {
		// A new backend replaces the old one, so data changed during the test is gone, and
		// useAsProxy points requests at it.
		backend = new StubBackend();
		backend.start();
		backend.useAsProxy();
	}

	/** Starts the app from its cover and returns the home screen once its first tab is up. */
	public static HomeActivity start() {
		Robolectric.buildActivity(LogoActivity.class).setup();
		// Stops once LogicFace holds a service or once an intent has been handed to
		// MediaPlayerService; startServices only runs while the service is unset.
		waitFor(() -> LogicFace.getInstance().service != null || startServices());
		// Advances the main looper's clock by a second, so posts delayed up to then can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The cast fails if the next started activity is not HomeActivity.
		HomeActivity home = (HomeActivity) next();
		waitFor(() -> LogicFace.homeActivity != null);
		return home;
	}

	/** Launches the next activity the app asked for, as Android would. */
	public static Activity next() {
		// getNextStartedActivity consumes the intent, so each call takes the next one in order.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			throw new AssertionError("no activity was started: " + intent);
		}
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup takes the activity through create, start and resume; idle then runs what it
			// posted and delivers any service intents.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The intent of the next activity the app asked for, without launching it. */
	public static Intent nextIntent() {
		// This also consumes the intent, so a later next will not see it.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Hands each service intent the app sent to MediaPlayerService; true when there was one. */
	public static boolean startServices() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			any = true;
			// Only the first intent builds and creates the service. Later intents go to
			// onStartCommand on the same instance, as they would with a running service.
			if (serviceController == null) {
				serviceController = Robolectric.buildService(MediaPlayerService.class, intent).create();
				service = serviceController.get();
			}
			service.onStartCommand(intent, 0, 1);
		}
		return any;
	}

	/** Runs what is due on the main looper and hands on service intents. */
	public static void idle() {
		// idle runs only the tasks due now. startServices comes after it so that intents sent by
		// those tasks are delivered.
		shadowOf(Looper.getMainLooper()).idle();
		startServices();
	}

	/** Idles the main looper until the condition holds; replies come from worker threads. */
	public static void waitFor(BooleanSupplier condition) {
		// Polls with a 10-second deadline, sleeping 10 ms between polls so worker threads can post
		// their replies.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets played time pass: the player's clock and the progress updates move on. */
	public static void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// Service intents sent during that time, such as those at a track's end, are delivered
		// afterwards.
		startServices();
	}

	/**
	 * On a screen playing the second of two chapters: back to the first, auto-play moves on to the
	 * last, and next goes on from there, so it says there is no next.
	 */
	public static void autoPlayToTheLast(Activity screen, String last) {
		// Previous goes to the first chapter and auto-play is switched on. Playing past TRACK_MS
		// ends it, so the next chapter starts, and that is the last one; next then has nowhere to
		// go and toasts next_error.
		screen.findViewById(R.id.pre_object).performClick();
		LogicFace.getInstance().saveAuto(true);
		play(TRACK_MS + 1000);
		assertEquals("正在播放：" + last, ChapterListActivityTest.notified());
		screen.findViewById(R.id.next_object).performClick();
		assertEquals(screen.getString(R.string.next_error), ShadowToast.getTextOfLatestToast());
	}

	/** Taps a list row as a user would (the row view is built by the list's adapter). */
	public static void clickRow(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so the click gets a row with its
		// views bound.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Press and release, as the app's touch listeners on buttons expect. */
	public static void touch(View v) {
		// Down and up are sent at the same point (1,1) with the same time 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** The text of a view in a list row, as the list's adapter binds it. */
	public static String rowText(ListView list, int row, int id) {
		// The row is freshly built for that position, not taken from the rows on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
