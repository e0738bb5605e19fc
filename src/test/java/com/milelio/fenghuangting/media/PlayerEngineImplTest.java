/*
 * Drives the player through the end of a chapter on the chapter list screen and checks what comes
 * next. Without auto-play, playback stops. With auto-play, the next chapter starts, and playback
 * stops after the last one. A paid next chapter leads to the login screen, or to the pay dialog
 * once a user id is set. Each test starts the app through Host, opens one book's list, advances
 * playback in steps and reads the player and the notification.
 */
package com.milelio.fenghuangting.media;

import static com.milelio.fenghuangting.ui.activity.ChapterListActivityTest.notified;
import static com.milelio.fenghuangting.ui.activity.ChapterListActivityTest.open;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.more.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What happens when a chapter has played to its end. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEngineImplTest {
	/**
	 * Set on the first play and reused after that, so every later row click lands on the same
	 * screen rather than on a new one.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.start();
	}

	private void play(String book, int row) {
		if (list == null) {
			list = open(book, "书" + book).get().findViewById(R.id.list);
		}
		Host.clickRow(list, row);
		Host.play(1000);
	}

	private boolean playing() {
		return LogicFace.getInstance().getPlayerEngineInterface().isPlaying();
	}

	@Test
	public void completionGoesOnOnlyWithAutoPlayAndNotPastTheLast() {
		// Auto-play is still off here, so the second chapter runs out, playback stops and the
		// notification is gone.
		play("1002", 1);
		Host.play(Host.TRACK_MS);
		assertFalse(playing());
		assertNull(notified());

		LogicFace.getInstance().saveAuto(true);
		play("1002", 0);
		Host.play(Host.TRACK_MS);
		assertTrue(playing());
		assertEquals("正在播放：第二回 江南七怪", notified());
		// next goes on from the chapter that auto-play started
		LogicFace.currentActivity.findViewById(R.id.next_object).performClick();
		Host.play(1000);
		assertEquals("正在播放：第三回 大漠风沙", notified());
		LogicFace.currentActivity.findViewById(R.id.next_object).performClick();
		assertEquals(Host.app().getString(R.string.next_error), ShadowToast.getTextOfLatestToast());
		// Book 1002 lists three chapters, so once the third runs out there is no next one and the
		// player stops.
		Host.play(2 * Host.TRACK_MS);
		assertFalse(playing()); // the last chapter ended
		assertNull(notified());
	}

	@Test
	public void autoPlayIntoPaidChapterNeedsLoginThenPurchase() {
		LogicFace.getInstance().saveAuto(true);
		// Row 2 runs out and auto-play reaches row 3, a paid chapter, while no user is logged in.
		play("1001", 2);
		Host.play(Host.TRACK_MS);
		assertFalse(playing());
		assertEquals(LoginActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		assertEquals(Host.app().getString(R.string.buy_no_login_tip), ShadowToast.getTextOfLatestToast());

		LogicFace.getInstance().uid = "1";
		play("1001", 1);
		// Two track lengths take row 1 and then row 2 to their ends, so auto-play reaches row 3
		// again, now with a user id, and the pay dialog shows. The bought id "4" is row 3 plus
		// one.
		Host.play(2 * Host.TRACK_MS);
		assertFalse(playing());
		Host.waitFor(() -> LogicFace.payDialog != null && LogicFace.payDialog.isShowing());
		Host.backend.markBought("4");
		LogicFace.payDialog.findViewById(R.id.yes).performClick();
		Host.waitFor(() -> "正在播放：第四回 崖高人远".equals(notified()));
		Host.play(1000);
		assertTrue(playing());

		// a purchase from the list is answered to the list: the chapter bought plays
		Host.clickRow(list, 5);
		Host.waitFor(() -> LogicFace.payDialog.isShowing());
		Host.backend.markBought("6");
		LogicFace.payDialog.findViewById(R.id.yes).performClick();
		Host.waitFor(() -> "正在播放：第六回 谁家子弟谁家院".equals(notified()));
		// and auto-play's purchase to auto-play: the next chapter plays
		Host.play(Host.TRACK_MS + 1000);
		Host.waitFor(() -> LogicFace.payDialog.isShowing());
		Host.backend.markBought("7");
		LogicFace.payDialog.findViewById(R.id.yes).performClick();
		Host.waitFor(() -> "正在播放：第七回 无计悔多情".equals(notified()));
	}
}
