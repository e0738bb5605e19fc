package com.milelio.fenghuangting.ui.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.db.DBHelper;
import com.milelio.fenghuangting.db.DownloadDBHelper;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.media.MediaPlayerService;
import com.milelio.fenghuangting.ui.activity.HomeActivity;
import com.milelio.fenghuangting.ui.bean.DownItem;
import com.milelio.fenghuangting.ui.bean.FirstListBean;
import com.milelio.fenghuangting.ui.dialog.ChooseDialog;
import com.milelio.fenghuangting.ui.dialog.ExitDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {
	private static final String TIMEOUT = "网络连接超时，请稍后重试";

	@After
	public void tearDown() {
		Host.backend.stop();
	}

	@Test
	public void newerVersionOfType1OpensBrowserAndLeaves() throws Exception {
		// newer than the app's 1.0 by its third part
		Host.setUp().setVersion("1.0.1", "1");
		Host.start();
		Host.waitFor(() -> shown(ChooseDialog.class) != null);
		Dialog update = shown(ChooseDialog.class);
		assertEquals("发现新版本,确定升级?", ((TextView) update.findViewById(R.id.info)).getText().toString());

		update.findViewById(R.id.yes).performClick();
		Intent browser = Host.nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.apps.example/fhxt-1.1.apk", browser.getDataString());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void versionOfType2PostsTheServerMessage() throws Exception {
		Host.setUp().setVersion("1.1", "2");
		Host.start();
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(nm).getNotification(0) != null);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("新版本1.1：修正了若干问题。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(shown(ChooseDialog.class));
	}

	@Test
	public void browseOpensSubCategoriesThenBooksOrADeeperLevel() throws Exception {
		Host.setUp();
		Host.start();
		ListView top = (ListView) LogicFace.homeActivity.findViewById(R.id.list);
		Host.waitFor(() -> top.getAdapter().getCount() == 3);

		Host.clickRow(top, 0);
		Activity novels = Host.next();
		assertEquals("小说", ((TextView) novels.findViewById(R.id.list_title)).getText().toString());
		ListView sub = (ListView) novels.findViewById(R.id.list);
		Host.waitFor(() -> sub.getAdapter().getCount() == 3);
		assertEquals("武侠 言情 历史", names(sub));

		Host.clickRow(sub, 1);
		Intent books = Host.nextIntent();
		assertEquals(BookListActivity.class.getName(), books.getComponent().getClassName());
		assertEquals("言情", books.getStringExtra("name"));
		assertEquals("12", books.getStringExtra("id"));

		Host.clickRow(sub, 2);
		Activity history = Host.next();
		assertTrue(history instanceof OnlineNextActivity);
		ListView deeper = (ListView) history.findViewById(R.id.list);
		Host.waitFor(() -> deeper.getAdapter().getCount() == 2);
		assertEquals("古代 近代", names(deeper));
	}

	@Test
	public void backOffersExitWhichStopsEverythingOrHideWhichGoesHome() throws Exception {
		Host.setUp().setVersion("1.0", "1");
		// a download left pending by an earlier run
		LogicFace.db = new DBHelper(Host.app());
		DownItem pending = new DownItem();
		pending.chapter_id = "4";
		pending.status = DownItem.STATUS_DOWNLOAD_WAITING;
		new DownloadDBHelper().addInfo(pending);
		HomeActivity home = Host.start();

		LogicFace.tabHost.setCurrentTab(3);
		back(home.getLocalActivityManager().getCurrentActivity());
		assertEquals(0, LogicFace.tabHost.getCurrentTab());

		// play a news item, so there is playback and a notification to end
		ListView top = (ListView) LogicFace.homeActivity.findViewById(R.id.list);
		Host.waitFor(() -> top.getAdapter().getCount() == 3);
		Host.clickRow(top, 2);
		Activity news = Host.next();
		ListView items = (ListView) news.findViewById(R.id.list);
		Host.waitFor(() -> items.getAdapter().getCount() == 3);
		Host.clickRow(items, 0);
		Host.play(1000);
		assertTrue(LogicFace.getInstance().getPlayerEngineInterface().isPlaying());
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		news.finish();
		LogicFace.currentActivity = LogicFace.homeActivity; // as OnlineActivity.onResume does

		back(LogicFace.homeActivity);
		ExitDialog exit = (ExitDialog) shown(ExitDialog.class);
		exit.findViewById(R.id.hide).performClick();
		assertFalse(exit.isShowing());
		Intent launcher = Host.nextIntent();
		assertEquals(Intent.ACTION_MAIN, launcher.getAction());
		assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		back(LogicFace.homeActivity);
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.yes).performClick();
		assertEquals(DownItem.STATUS_PAUSE, new DownloadDBHelper().getAll().get(0).status);
		assertFalse(LogicFace.getInstance().getPlayerEngineInterface().isPlaying());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(MediaPlayerService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void refusedAndTimedOutRequestsShowConnectTimeout() throws Exception {
		Host.setUp();
		Timer timer = LogicFace.timer;
		try (ServerSocket silent = new ServerSocket(0)) {
			// refused: nothing listens where the backend was
			System.setProperty("http.proxyPort", String.valueOf(closedPort()));
			Host.start();
			Host.waitFor(() -> TIMEOUT.equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(shown(ProgressDialog.class) == null);
			assertEquals(0, ((ListView) LogicFace.homeActivity.findViewById(R.id.list)).getAdapter().getCount());

			// timed out: a backend that takes the connection and never answers; the request
			// timer runs a hundred times faster than the clock
			ShadowToast.reset();
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			LogicFace.timer = new Timer(true) {
				@Override
				public void schedule(TimerTask task, long delay) {
					super.schedule(task, delay / 100);
				}
			};
			Intent open = new Intent(Host.app(), OnlineNextActivity.class).putExtra("name", "小说").putExtra("id", "1");
			Activity next = Robolectric.buildActivity(OnlineNextActivity.class, open).setup().get();
			Host.waitFor(() -> TIMEOUT.equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(shown(ProgressDialog.class) == null);
			assertEquals(0, ((ListView) next.findViewById(R.id.list)).getAdapter().getCount());
		} finally {
			if (LogicFace.timer != timer) {
				LogicFace.timer.cancel();
				LogicFace.timer = timer;
			}
		}
	}

	private static int closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	private static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	/** The showing dialog of that class, or null. */
	private static Dialog shown(Class<? extends Dialog> c) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (c.isInstance(d) && d.isShowing()) {
				return d;
			}
		}
		return null;
	}

	private static String names(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s.append(i == 0 ? "" : " ").append(((FirstListBean) list.getAdapter().getItem(i)).name);
		}
		return s.toString();
	}
}
