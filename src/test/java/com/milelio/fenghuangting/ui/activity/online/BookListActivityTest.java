/*
 * Checks the book lists under Online > 小说: the first page of ten books, covers saved to files and
 * cached as bitmaps, paging to 23 books on scroll, and each row's play button. scrollToEnd moves
 * to the last row and then calls onScrollStateChanged with the idle state directly, which is what
 * requests the next page. The second test shows that each list keeps its own total and that a page
 * that failed to load is requested again on the next scroll.
 */
package com.milelio.fenghuangting.ui.activity.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.ImageManager;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.online.BookStatusManager;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.activity.ChapterListActivityTest;
import com.milelio.fenghuangting.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest {
	/**
	 * Prefix of the cover URLs; each cover's file name comes from Util.getImgFileName applied to
	 * the full URL.
	 */
	private static final String PIC = "http://www.app-server.example:8080/ptbServer/pic/";

	/** Online > 小说: the sub-categories 武侠 (23 books), 言情 (2), 历史. */
	private static OnlineNextActivity novels() {
		// The top online list lives on the home activity and fills asynchronously.
		ListView top = LogicFace.homeActivity.findViewById(R.id.list);
		Host.waitFor(() -> top.getAdapter().getCount() > 0);
		Host.clickRow(top, 0);
		OnlineNextActivity next = (OnlineNextActivity) Host.next();
		ListView subs = next.findViewById(R.id.list);
		Host.waitFor(() -> subs.getAdapter().getCount() == 3);
		return next;
	}

	private static BookListActivity books(OnlineNextActivity next, int row) {
		Host.clickRow((ListView) next.findViewById(R.id.list), row);
		return (BookListActivity) Host.next();
	}

	/** The user scrolls the list to its last row and lets go. */
	private static void scrollToEnd(BookListActivity books, ListView list) {
		// Selecting the last row and idling lays the list out at its end before the listener is
		// called.
		list.setSelection(list.getCount() - 1);
		Host.idle();
		books.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void listsPagesCoversOpensAndPlays() throws Exception {
		Host.setUp();
		Host.start();
		// the cover of 射雕英雄传 is already saved: it is not fetched again
		byte[] saved = { 1, 2, 3 };
		// The cover is written under the name the loader uses; reading it back unchanged later
		// shows it was not fetched again.
		Files.write(new File(Host.app().getFilesDir(), Util.getImgFileName(PIC + "1002.png")).toPath(), saved);
		BookListActivity books = books(novels(), 0);
		ListView list = books.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() == 10);
		assertEquals("武侠", ((TextView) books.findViewById(R.id.list_title)).getText().toString());
		for (int i = 0; i < 10; i++) {
			// The cover of every one of the ten rows must reach the files directory.
			File f = new File(books.getFilesDir(), Util.getImgFileName(books.adapter.getItem(i).img_url));
			Host.waitFor(f::exists);
		}
		Host.waitFor(() -> ImageManager.getInstance().getBitmap(PIC + "1010.png") != null);
		View row = list.getAdapter().getView(9, null, list);
		// Row 9's view must show the very bitmap ImageManager holds for 1010.png.
		assertSame(ImageManager.getInstance().getBitmap(PIC + "1010.png"),
				((BitmapDrawable) ((ImageView) row.findViewById(R.id.cover)).getDrawable()).getBitmap());
		assertArrayEquals(saved, Files.readAllBytes(new File(books.getFilesDir(),
				Util.getImgFileName(PIC + "1002.png")).toPath()));
		// ten at a time; the last page holds the remaining three
		scrollToEnd(books, list);
		// Pages hold ten books: 10, then 20, then 23 for the 23 books.
		Host.waitFor(() -> list.getCount() == 20);
		scrollToEnd(books, list);
		Host.waitFor(() -> list.getCount() == 23);
		assertEquals("覆雨翻云", books.adapter.getItem(22).name);
		// 倚天屠龙记 has no chapters: its play button says so and the list stays usable
		Host.touch(list.getAdapter().getView(3, null, list).findViewById(R.id.list_op));
		Host.waitFor(() -> books.getString(R.string.no_chapter).equals(ShadowToast.getTextOfLatestToast()));
		// a tap opens the chapter list
		Host.clickRow(list, 1);
		Intent open = Host.nextIntent();
		assertEquals(ChapterListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1002", open.getStringExtra("id"));
		assertEquals("射雕英雄传", open.getStringExtra("name"));
		// the play button plays the book's first chapter
		View play = list.getAdapter().getView(0, null, list).findViewById(R.id.list_op);
		Host.touch(play);
		// Playing resolves to chapter 1 of book 1001; Host.PREPARE_MS lets the player finish
		// preparing.
		Host.waitFor(() -> "1".equals(LogicFace.getInstance().getPlayingId()));
		Host.play(Host.PREPARE_MS);
		assertTrue(LogicFace.getInstance().getPlayerEngineInterface().isPlaying());
		assertEquals("1001", LogicFace.getInstance().getPlayingBookId());
		// another book of the first page played from its chapter list is paused from this list
		Host.clickRow((ListView) ChapterListActivityTest.open("1002", "射雕英雄传").get().findViewById(R.id.list), 0);
		Host.play(1000);
		// onResume is called directly so the list refreshes each row's state for what is playing
		// now.
		books.onResume(); // back on this list
		Host.touch(list.getAdapter().getView(1, null, list).findViewById(R.id.list_op));
		// Touching the playing book's button pauses it; 2 is the status BookStatusManager records
		// after that pause.
		assertEquals(2, BookStatusManager.getInstance().getStatus("1002"));
	}

	@Test
	public void totalIsPerListAndAFailedPageIsAskedAgain() throws Exception {
		Host.setUp();
		Host.start();
		OnlineNextActivity next = novels();
		// The two-book romance list is loaded first, so the 武侠 list must not reuse its total.
		BookListActivity romance = books(next, 1);
		ListView few = romance.findViewById(R.id.list);
		Host.waitFor(() -> few.getCount() == 2);
		romance.finish();
		BookListActivity books = books(next, 0);
		ListView list = books.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() == 10);
		// the backend is gone while page 2 is asked for
		Host.backendDown();
		scrollToEnd(books, list);
		String timeout = books.getString(R.string.connect_timeout);
		Host.waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
		// The failed page adds nothing, and the list keeps its 10 books.
		assertEquals(10, list.getCount());
		// back again: the next scroll asks for page 2 once more
		Host.backendUp();
		scrollToEnd(books, list);
		Host.waitFor(() -> list.getCount() == 20);
		// Page 2 runs from the eleventh book to the twentieth, so it was loaded once and not
		// twice.
		assertEquals("多情剑客无情剑", books.adapter.getItem(10).name);
		assertEquals("卧虎藏龙", books.adapter.getItem(19).name);
	}
}
