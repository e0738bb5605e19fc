/*
 * Drives MediaPlayerService through the intents Android would deliver and through phone call
 * states. Playback runs over book 1002's chapter list of three chapters, which setUp opens before
 * tapping the first row and playing one second. Results are read from the notification text, from
 * the player engine and from the position label on the chapter page.
 */
package com.milelio.fenghuangting.media;

import static com.milelio.fenghuangting.ui.activity.ChapterListActivityTest.notified;
import static com.milelio.fenghuangting.ui.activity.ChapterListActivityTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.bean.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
	private ActivityController<ChapterListActivity> chapters;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.start();
		chapters = open("1002", "射雕英雄传");
		Host.clickRow((ListView) chapters.get().findViewById(R.id.list), 0);
		Host.play(1000);
	}

	/** Hands the service an intent with this action, as Android would. */
	private void send(String action, int position) {
		// The number goes in the extra named "positon": for seek_to it is a time in milliseconds,
		// for choose a 0-based row.
		Host.app().startService(new Intent(Host.app(), MediaPlayerService.class).setAction(action)
				.putExtra("positon", position));
		// idle delivers the intent, then a second of playback passes so the notification and
		// progress update.
		Host.idle();
		Host.play(1000);
	}

	private boolean playing() {
		return LogicFace.getInstance().getPlayerEngineInterface().isPlaying();
	}

	private String position() {
		return ((TextView) chapters.get().findViewById(R.id.position)).getText().toString();
	}

	@Test
	public void actionsDrivePlayback() {
		send("next", 0);
		assertEquals("正在播放：第二回 江南七怪", notified());
		send("prev", 0);
		assertEquals("正在播放：第一回 风雪惊变", notified());
		// Row 2 is the third chapter.
		send("choose", 2);
		assertTrue(playing());
		assertEquals("正在播放：第三回 大漠风沙", notified());
		// Playback is paused first to show that seek_to resumes it.
		chapters.get().findViewById(R.id.play_object).performClick(); // paused, as the seek bar does
		send("seek_to", 30000);
		assertTrue(playing());
		String at = position();
		// 30000 ms plus the second played gives about "00:31", so only the prefix is checked.
		assertTrue(at, at.startsWith("00:3"));
		send("remove_task", 0);
		// After remove_task, three more seconds of play leave the label unchanged.
		Host.play(3000);
		assertEquals(at, position()); // the progress no longer updates
		send("stop", 0);
		assertFalse(playing());
		send("play", 0);
		assertTrue(playing());
		// With isSleep set, alarm stops playback, removes the notification and clears the flag.
		LogicFace.getInstance().isSleep = true;
		send("alarm", 0);
		assertFalse(playing());
		assertNull(notified());
		assertFalse(LogicFace.getInstance().isSleep);
		// with no playlist left open (all rows of a list deleted), a seek has nothing to play
		LogicFace.getInstance().getPlayerEngineInterface().openPlaylist(new Playlist(), 1);
		send("seek_to", 30000);
		assertFalse(playing());
	}

	@Test
	public void pausesForCallAndNotificationOpensThePlayingPage() throws Exception {
		// The second chapter is now playing, so the page opened later must mark row 1.
		send("next", 0);
		TelephonyManager tm = (TelephonyManager) Host.service.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses playback, and idle resumes it because it was running before the call.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(playing());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(playing());
		// paused by the user, it stays paused after a call
		chapters.get().findViewById(R.id.play_object).performClick();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(playing());

		// The page is destroyed, so the notification tap must start a new one.
		chapters.pause().stop().destroy();
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent tap = shadowOf(nm).getNotification(0).contentIntent;
		tap.send();
		ChapterListActivity page = (ChapterListActivity) Host.next();
		// The list loads from the backend on a worker thread, so the test waits for all three
		// rows.
		Host.waitFor(() -> ((ListView) page.findViewById(R.id.list)).getAdapter().getCount() == 3);
		assertEquals("射雕英雄传", ((TextView) page.findViewById(R.id.list_title)).getText());
		ListView list = page.findViewById(R.id.list);
		TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.name);
		// Row 1, the second chapter, is drawn in the adapter's selected red.
		assertEquals(0xffff0000, row.getCurrentTextColor()); // the playing chapter is marked
	}
}
