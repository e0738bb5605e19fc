/*
 * Starts the app from its cover screen and checks three outcomes. With storage present, the
 * database, toast helper and player service are set up, and home opens on the first of its four
 * tabs, showing the online list. A player listener set before the service exists still receives
 * the service's events. Without external storage, a tip is shown and its button ends the process.
 * The stub backend is stopped after each test.
 */
package com.milelio.fenghuangting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;
import android.widget.TabWidget;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.media.PlayerEngineListener;
import com.milelio.fenghuangting.ui.bean.AudioInfo;
import com.milelio.fenghuangting.ui.bean.Playlist;
import com.milelio.fenghuangting.ui.activity.online.OnlineActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	@After
	public void tearDown() {
		Host.backend.stop();
	}

	@Test
	public void coverSetsUpAndOpensHomeWithFourTabs() throws Exception {
		Host.setUp();
		HomeActivity home = Host.start();

		assertNotNull(LogicFace.db);
		assertNotNull(LogicFace.myToast);
		assertNotNull(Host.service);
		assertEquals(4, ((TabWidget) home.findViewById(android.R.id.tabs)).getTabCount());
		assertEquals(0, LogicFace.tabHost.getCurrentTab());
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof OnlineActivity);
		ListView list = (ListView) LogicFace.homeActivity.findViewById(R.id.list);
		// The online list is awaited until it holds three rows.
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
	}

	/** A screen's player listener set before the service is up is the one the service reports to. */
	@Test
	public void listenerSetBeforeTheServiceIsTakenOnByIt() throws Exception {
		Host.setUp();
		// Only the cover is built, not Host.start, so the listener below is set while the service
		// may not yet be up.
		Robolectric.buildActivity(LogoActivity.class).setup();
		List<String> heard = new ArrayList<String>();
		// A dynamic proxy implements every PlayerEngineListener method by recording the method's
		// name and returning null.
		LogicFace.getInstance().setPlayerEngineListener((PlayerEngineListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { PlayerEngineListener.class },
				(proxy, method, args) -> {
					heard.add(method.getName());
					return null;
				}));
		// The playlist is opened only once the service is up, so the events it raises come from
		// the service.
		Host.waitFor(() -> Host.service != null);
		// A one-item playlist built by hand. Choosing index 0 should report onSelected and
		// onTrackStart to the listener set before the service.
		Playlist news = new Playlist();
		AudioInfo item = new AudioInfo();
		item.audio_id = "901";
		item.path = "http://www.app-server.example:8080/ptbServer/audio/news1.mp3";
		news.add(item);
		LogicFace.getInstance().getPlayerEngineInterface().openPlaylist(news, 0);
		LogicFace.getInstance().getPlayerEngineInterface().choose(0);
		Host.play(1000);
		assertTrue(heard.toString(), heard.containsAll(Arrays.asList("onSelected", "onTrackStart")));
	}

	@Test
	public void withoutSdCardTheTipEndsTheApp() throws Exception {
		Host.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(logo.get().getString(R.string.tip_sdcard), shadowOf(dialog).getMessage().toString());
		assertFalse(LogicFace.sdCardIsExist);
		// Two seconds pass on the main looper, and still no activity or service has been started:
		// without storage the cover goes no further than the tip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(Host.nextIntent());
		assertNull(shadowOf(Host.app()).getNextStartedService());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(logo.get().isFinishing());
		// The positive button finishes the cover and kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
