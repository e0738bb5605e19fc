/*
 * Exercises the chapter list screen against the stub backend. It covers playing a chosen row with
 * play, pause, next, previous, seek and stop, and reusing the screen for another book. It also
 * covers paid rows that ask for login and then a purchase, purchases that are refused or cut off,
 * and rating a book. Every test starts the app through Host first. The static open and notified
 * helpers are shared with the other screen tests, which open a list and read the notification the
 * same way. Backend replies are awaited with Host.waitFor because they come after the click that
 * asks for them.
 */
package com.milelio.fenghuangting.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.more.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChapterListActivityTest {
	/**
	 * Kept so that logIn can take the list through pause, stop, restart and resume once the login
	 * screen has finished.
	 */
	private ActivityController<ChapterListActivity> controller;
	private ChapterListActivity act;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.start();
	}

	/** Opens a book's chapter list with the extras the book list sends. */
	public static ActivityController<ChapterListActivity> open(String id, String name) {
		Intent intent = new Intent(Host.app(), ChapterListActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("isSecondList", "1");
		// setup() takes the activity through create, start and resume. The wait returns only once
		// the adapter holds rows, so callers can click a row at once.
		ActivityController<ChapterListActivity> c = Robolectric.buildActivity(ChapterListActivity.class, intent).setup();
		ListView l = c.get().findViewById(R.id.list);
		Host.waitFor(() -> l.getAdapter().getCount() > 0);
		return c;
	}

	private void open(String id) {
		controller = open(id, "书" + id);
		act = controller.get();
		list = act.findViewById(R.id.list);
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		act.findViewById(id).performClick();
		Host.idle();
	}

	private boolean playing() {
		return LogicFace.getInstance().getPlayerEngineInterface().isPlaying();
	}

	/** The chapter line of the notification, null when there is none. */
	public static String notified() {
		// The notification is looked up by id 0. Its custom content view is inflated against the
		// app to read the chapter line. No notification gives null, as after stop or after the
		// last chapter ends.
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		var n = shadowOf(nm).getNotification(0);
		return n == null ? null
				: ((TextView) n.contentView.apply(Host.app(), null).findViewById(R.id.playing_chapter)).getText().toString();
	}

	/** Playing after a second more; for waiting on a reply that starts playback. */
	private boolean startsPlaying() {
		Host.play(1000);
		return playing();
	}

	private boolean highlighted(int row) {
		// A row view built with no convertView reflects the adapter's current state. The playing
		// row's name is opaque red, 0xffff0000, and any other color counts as not highlighted.
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.name)).getCurrentTextColor() == 0xffff0000;
	}

	/** Logs in as the stub's user on the LoginActivity the app opened, then returns to the list. */
	private void logIn() {
		// The cast fails unless the last activity started is the login screen.
		LoginActivity login = (LoginActivity) Host.next();
		((EditText) login.findViewById(R.id.edit_name)).setText("tester");
		((EditText) login.findViewById(R.id.edit_pwd)).setText("123456");
		// The login button is driven by a single ACTION_UP touch at 0,0, not by performClick.
		login.findViewById(R.id.login).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Waits for the dialog that answers the login and presses its yes, after which the login
		// screen must be finishing.
		Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.yes) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertTrue(login.isFinishing());
		// Cycling the list's lifecycle stands in for coming back from the login screen, so
		// whatever the list does on restart and resume runs before the next click.
		controller.pause().stop().restart().start().resume();
		Host.idle();
	}

	@Test
	public void playsChosenChapterWithControls() {
		open("1002");
		assertEquals("第二回 江南七怪", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText());
		Host.clickRow(list, 1);
		Host.play(3000);
		assertTrue(playing());
		assertTrue(highlighted(1));
		// Three seconds of play read 00:02, and the length reads 01:00.
		assertEquals("00:02", text(R.id.position));
		assertEquals("01:00", text(R.id.length));
		assertEquals("正在播放：第二回 江南七怪", notified());

		// The play button toggles: the first press pauses and the second resumes.
		click(R.id.play_object);
		assertFalse(playing());
		click(R.id.play_object);
		assertTrue(playing());

		click(R.id.next_object);
		Host.play(1000);
		assertTrue(playing());
		assertTrue(highlighted(2));
		assertEquals("正在播放：第三回 大漠风沙", notified());
		// Row 2 is the last of this book's three chapters, so a second next only raises the error
		// toast.
		click(R.id.next_object);
		assertEquals(act.getString(R.string.next_error), ShadowToast.getTextOfLatestToast());

		click(R.id.pre_object);
		Host.play(1000);
		assertTrue(highlighted(1));
		assertEquals("正在播放：第二回 江南七怪", notified());

		SeekBar bar = act.findViewById(R.id.seekBar);
		var seek = shadowOf(bar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(bar);
		Host.idle();
		// Progress is in milliseconds: 40000 moves playback to 40 s, so after one more second the
		// position begins with 00:4.
		seek.onProgressChanged(bar, 40000, true);
		seek.onStopTrackingTouch(bar);
		Host.play(1000);
		assertTrue(playing());
		assertTrue(text(R.id.position).startsWith("00:4"));
		// pressed and let go without a drag, the thumb leaves playback where it is
		Host.play(5000);
		seek.onStartTrackingTouch(bar);
		Host.idle();
		seek.onStopTrackingTouch(bar);
		Host.play(1000);
		// 40 s plus the 1 s, 5 s and 1 s played since is 47 s, shown as 00:46, just as 3 s showed
		// as 00:02 above.
		assertEquals("00:46", text(R.id.position));

		// Stop leaves the player idle and blanks the position.
		click(R.id.reset_object);
		assertFalse(playing());
		assertEquals("--:--", text(R.id.position));

		// the screen, reused for another book while this one plays, lists and plays that book
		controller.newIntent(new Intent(Host.app(), ChapterListActivity.class).putExtra("id", "1001")
				.putExtra("name", "天龙八部").putExtra("isSecondList", "1"));
		// Waiting for twelve rows, book 1001's count, tells the new list apart from the old book's
		// three.
		Host.waitFor(() -> list.getAdapter().getCount() == 12);
		Host.clickRow(list, 1);
		Host.play(1000);
		assertEquals("正在播放：第二回 玉壁月华明", notified());
	}

	@Test
	public void paidChapterNeedsLoginAndPurchase() {
		open("1001");
		// Row 3 is a paid chapter. With no one logged in, the tap only shows the login tip and
		// starts the login screen that logIn then uses.
		Host.clickRow(list, 3);
		assertEquals(act.getString(R.string.buy_no_login_tip), ShadowToast.getTextOfLatestToast());
		logIn();

		Host.clickRow(list, 3);
		Host.waitFor(() -> LogicFace.payDialog != null && LogicFace.payDialog.isShowing());
		// The pay dialog states the price, and nothing plays while it is open.
		assertEquals("购买该章节需要花费2听币", ((TextView) LogicFace.payDialog.findViewById(R.id.info)).getText());
		assertFalse(playing());
		// Chapter "4" (row 3 plus one) is recorded as bought before yes is pressed, so the
		// purchase succeeds.
		Host.backend.markBought("4");
		LogicFace.payDialog.findViewById(R.id.yes).performClick();
		Host.waitFor(() -> notified() != null);
		Host.play(1000);
		assertTrue(playing());
		assertTrue(highlighted(3));
		assertEquals("正在播放：第四回 崖高人远", notified());
	}

	@Test
	public void refusedPurchaseDoesNotPlayAndBoughtChapterPlaysAtOnce() throws Exception {
		// The user id is set directly, so paid rows go straight to the pay dialog without the
		// login screen.
		LogicFace.getInstance().uid = "1";
		open("1001");
		Host.clickRow(list, 4);
		Host.waitFor(() -> LogicFace.payDialog != null && LogicFace.payDialog.isShowing());
		// Yes with no purchase recorded is answered with the buy error, and nothing plays or shows
		// in the notification.
		LogicFace.payDialog.findViewById(R.id.yes).performClick();
		Host.waitFor(() -> act.getString(R.string.buy_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(playing());
		assertNull(notified());

		// closed with the back key, the dialog leaves the screen usable as its cancel does
		Host.clickRow(list, 4);
		Host.waitFor(() -> LogicFace.payDialog.isShowing());
		LogicFace.payDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		LogicFace.payDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
		// After the back key the play button is visible again.
		assertEquals(View.VISIBLE, act.findViewById(R.id.play_object).getVisibility());
		Host.clickRow(list, 1);
		Host.waitFor(() -> "正在播放：第二回 玉壁月华明".equals(notified()));
		Host.play(1000);

		// the purchase fails on the way: the playing row stays chosen, the paid one can be tried again
		buyFailing(4);
		// Row 1, which is playing, keeps the highlight after the purchase of row 4 fails.
		assertTrue(highlighted(1) && !highlighted(4));
		// With chapter "5" marked bought, tapping row 4 again plays it.
		Host.backend.markBought("5");
		Host.clickRow(list, 4);
		Host.waitFor(() -> "正在播放：第五回 微步縠纹生".equals(notified()));
		Host.play(1000);

		// a fresh backend knows no purchase: the stopped chapter's play button asks again
		click(R.id.reset_object);
		Host.backendDown();
		Host.backendUp();
		click(R.id.play_object);
		Host.waitFor(() -> LogicFace.payDialog.isShowing());
		// Pressing no closes the dialog and puts back the play button in place of the loading
		// spinner.
		LogicFace.payDialog.findViewById(R.id.no).performClick();
		assertEquals(View.INVISIBLE, act.findViewById(R.id.loading).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.play_object).getVisibility());
		// a purchase refused, or failed on the way, leaves the play button, not the spinner
		click(R.id.play_object);
		Host.waitFor(() -> LogicFace.payDialog.isShowing());
		LogicFace.payDialog.findViewById(R.id.yes).performClick();
		Host.waitFor(() -> act.getString(R.string.buy_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, act.findViewById(R.id.play_object).getVisibility());
		click(R.id.play_object);
		Host.waitFor(() -> LogicFace.payDialog.isShowing());
		// The backend goes down while the dialog is open, so yes runs into a connection timeout.
		Host.backendDown();
		LogicFace.payDialog.findViewById(R.id.yes).performClick();
		Host.waitFor(() -> act.getString(R.string.connect_timeout).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, act.findViewById(R.id.play_object).getVisibility());
		Host.backendUp();
		// bought from the play button, the chapter plays
		click(R.id.play_object);
		Host.waitFor(() -> LogicFace.payDialog.isShowing());
		Host.backend.markBought("5");
		LogicFace.payDialog.findViewById(R.id.yes).performClick();
		// startsPlaying advances one second per check, so the wait keeps playback moving until the
		// player reports playing.
		Host.waitFor(this::startsPlaying);
		// and once the status says bought, at once
		click(R.id.reset_object);
		click(R.id.play_object);
		Host.waitFor(this::startsPlaying);
		// The chapter that played again from its play button is still row 4.
		assertTrue(highlighted(4));
	}

	/** A paid row is chosen; its dialog's yes is pressed while the backend is gone. */
	private void buyFailing(int row) throws Exception {
		Host.clickRow(list, row);
		Host.waitFor(() -> LogicFace.payDialog.isShowing());
		Host.backendDown();
		// Toasts are cleared so that the wait below only matches a timeout toast raised by this
		// press, not one left from earlier.
		ShadowToast.reset();
		LogicFace.payDialog.findViewById(R.id.yes).performClick();
		Host.waitFor(() -> act.getString(R.string.connect_timeout).equals(ShadowToast.getTextOfLatestToast()));
		// The backend is brought back before returning, so the caller finds it up.
		Host.backendUp();
	}

	@Test
	public void ratingNeedsLoginAndReportsTheAnswer() {
		open("1002");
		// A chapter is chosen first, then rating is asked for while no user is logged in.
		Host.clickRow(list, 0);
		click(R.id.pinlun);
		assertEquals(act.getString(R.string.no_login_tip), ShadowToast.getTextOfLatestToast());
		logIn();

		click(R.id.pinlun);
		// Once logged in, the rating button shows the rating panel, and tapping the panel sends
		// the chosen score.
		assertEquals(View.VISIBLE, act.findViewById(R.id.pinfen_lay).getVisibility());
		((RatingBar) act.findViewById(R.id.rating)).setRating(4);
		click(R.id.pinfen_lay);
		Host.waitFor(() -> act.getString(R.string.pinfen_success).equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one ScoreReq reached the backend, carrying the rating as the string 4.0 and the
		// book id 1002.
		var sent = Host.backend.received("ScoreReq");
		assertEquals(1, sent.size());
		assertEquals("4.0", sent.get(0).get("score"));
		assertEquals("1002", sent.get(0).get("id"));

		LogicFace.getInstance().uid = "99"; // an account the server no longer knows
		click(R.id.pinlun);
		click(R.id.pinfen_lay);
		Host.waitFor(() -> act.getString(R.string.pinfen_fail).equals(ShadowToast.getTextOfLatestToast()));
	}
}
