/*
 * Exercises the download queue through its screen. Chapters are queued from a chapter list, then
 * the More tab's fourth row opens the progress screen, where a row click shows a dialog whose
 * first button pauses or continues and whose second deletes. The backend fake serves audio in
 * delayed chunks, so downloads can be caught while they run. DownloadManager's shared lists and
 * the database table outlive the screens, so they are checked directly. Every check on state that
 * the download thread changes goes through Host.waitFor.
 */
package com.milelio.fenghuangting.ui.activity.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.db.DBHelper;
import com.milelio.fenghuangting.db.DownloadDBHelper;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.activity.HomeActivity;
import com.milelio.fenghuangting.ui.bean.DownItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadingActivityTest {

	/** Three chapters queued; More > download progress pauses and continues one, deletes one and all. */
	@Test
	public void downloadsArePausedContinuedAndDeleted() throws Exception {
		// A one-second chunk delay keeps each download running long enough to pause it, so the
		// saved part stays below the full 65536 bytes asserted later.
		Host.setUp().setChunkDelay(1000);
		HomeActivity home = Host.start();
		Intent intent = new Intent(Host.app(), ChapterListActivity.class).putExtra("name", "天龙八部")
				.putExtra("id", "1001").putExtra("isSecondList", "1");
		ActivityController<ChapterListActivity> book = Robolectric.buildActivity(ChapterListActivity.class, intent).setup();
		ChapterListActivity chapters = book.get();
		Host.waitFor(() -> chapters.adapter.getCount() == 12);
		ListView rows = chapters.findViewById(R.id.list);
		// Touching the down button of rows 0 to 2 queues chapters 1, 2 and 3; each file is named
		// by its chapter id under the download path.
		for (int pos = 0; pos < 3; pos++) {
			Host.touch(rows.getAdapter().getView(pos, null, rows).findViewById(R.id.down));
		}

		LogicFace.tabHost.setCurrentTabByTag("tab4");
		Host.idle();
		Activity more = home.getLocalActivityManager().getActivity("tab4");
		ActivityController<DownloadingActivity> c = open(more);
		ListView list = c.get().findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		DownItem first = (DownItem) list.getAdapter().getItem(0);
		DownItem second = (DownItem) list.getAdapter().getItem(1);
		DownItem third = (DownItem) list.getAdapter().getItem(2);
		// The waits below assume the downloads run one after another, each later item starting
		// only once the one before it is paused or deleted.
		Host.waitFor(() -> first.downloadPercent > 0);
		assertEquals("第一回 青衫磊落险峰行 下载中", Host.rowText(list, 0, R.id.name) + " " + Host.rowText(list, 0, R.id.state));

		dialogButton(list, 0, R.id.first);
		Host.waitFor(() -> first.status == DownItem.STATUS_PAUSE);
		assertEquals("已暂停", Host.rowText(list, 0, R.id.state));
		String dir = FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH;
		File file = new File(dir + "1");
		int saved = (int) file.length();
		assertTrue(saved > 0 && saved < 65536);
		// mark the saved part: a continued download keeps it and appends the rest
		Files.write(file.toPath(), new byte[saved]);

		Host.waitFor(() -> second.downloadPercent > 0);
		dialogButton(list, 1, R.id.first);
		Host.waitFor(() -> second.status == DownItem.STATUS_PAUSE && third.downloadPercent > 0);
		// The second button deletes after a confirm; the running third item leaves the list at
		// once, and its partial file is removed afterwards.
		dialogButton(list, 2, R.id.second);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertEquals(2, list.getAdapter().getCount());
		Host.waitFor(() -> !new File(dir + "3").exists());

		// This continues the first item, which then appends to its saved length.
		dialogButton(list, 0, R.id.first);
		// the screen closes before the end: its list is the manager's own, changed by the download thread
		c.pause().stop().destroy();
		// With no delay, the resumed download finishes while no screen is open.
		Host.backend.setChunkDelay(0);
		Host.waitFor(() -> DownloadManager.getInstance().downloadedId.contains("1"));
		c = open(more);
		list = c.get().findViewById(R.id.list);
		// The reopened screen lists only the still-paused second chapter; the finished first one
		// is gone.
		assertEquals("第二回 玉壁月华明 已暂停", Host.rowText(list, 0, R.id.name) + " " + Host.rowText(list, 0, R.id.state));
		assertEquals(1, list.getAdapter().getCount());
		byte[] bytes = Files.readAllBytes(file.toPath());
		// The complete file is 65536 bytes and begins with the zeros written above, so the
		// download resumed rather than started over.
		assertEquals(65536, bytes.length);
		assertArrayEquals(new byte[saved], Arrays.copyOf(bytes, saved));

		c.get().findViewById(R.id.delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// After delete all, only the finished chapter 1 remains in the table, with status 1.
		assertEquals("1:1", downloadRows());

		// the chapter deleted while it ran is queued again and gets the backend's bytes
		book.pause().stop().restart().start().resume();
		Host.touch(rows.getAdapter().getView(2, null, rows).findViewById(R.id.down));
		Host.waitFor(() -> DownloadManager.getInstance().downloadedId.contains("3"));
		// The saved file must equal the same audio read straight from the backend, so it holds the
		// whole content and no leftover part.
		try (InputStream in = new URL("http://www.app-server.example:8080/ptbServer/audio/3.mp3").openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(dir + "3").toPath()));
		}
		assertEquals("1:1,3:1", downloadRows());
	}

	/** A bought chapter's download is listed as running; one left paused goes on, followed by the screen open now. */
	@Test
	public void boughtChapterIsQueuedOnceAndAReopenedScreenFollowsItsDownload() throws Exception {
		Host.setUp().setChunkDelay(100);
		LogicFace.db = new DBHelper(Host.app());
		DownItem paused = new DownItem();
		paused.chapter_id = "1";
		paused.url = "http://www.app-server.example:8080/ptbServer/audio/1.mp3";
		paused.status = DownItem.STATUS_PAUSE;
		// Chapter 1 is stored as paused before the app starts, so the manager finds it as a
		// leftover task.
		new DownloadDBHelper().addInfo(paused);
		HomeActivity home = Host.start();
		LogicFace.getInstance().uid = "1";
		// Chapter 4 is bought for user 1, so its down button queues it without a pay dialog.
		Host.backend.markBought("4");
		Intent intent = new Intent(Host.app(), ChapterListActivity.class).putExtra("name", "天龙八部")
				.putExtra("id", "1001").putExtra("isSecondList", "1");
		ChapterListActivity chapters = Robolectric.buildActivity(ChapterListActivity.class, intent).setup().get();
		Host.waitFor(() -> chapters.adapter.getCount() == 12);
		ListView rows = chapters.findViewById(R.id.list);
		Host.touch(rows.getAdapter().getView(3, null, rows).findViewById(R.id.down));
		// The leftover chapter 1 and the new chapter 4 are each queued once, with 1 first.
		Host.waitFor(() -> DownloadManager.getInstance().lstNotDownloadedTask.size() == 2);
		assertEquals(Arrays.asList("1", "4"), DownloadManager.getInstance().downloadingdId);

		LogicFace.tabHost.setCurrentTabByTag("tab4");
		Host.idle();
		Activity more = home.getLocalActivityManager().getActivity("tab4");
		// A screen is opened and destroyed first, so the screen opened next is the one that must
		// follow the running downloads.
		open(more).pause().stop().destroy();
		ActivityController<DownloadingActivity> c = open(more);
		ListView list = c.get().findViewById(R.id.list);
		Host.waitFor(() -> DownloadManager.getInstance().downloadedId.contains("4"));
		// Row 0 is the paused chapter 1, continued here now that chapter 4 is done.
		dialogButton(list, 0, R.id.first);
		View tip = c.get().findViewById(R.id.tip);
		// The tip becomes visible on the screen that is open now, and by then chapter 1 has
		// finished.
		Host.waitFor(() -> tip.getVisibility() == View.VISIBLE);
		assertTrue(DownloadManager.getInstance().downloadedId.contains("1"));
	}

	/** chapterId:status of the download rows, read back from the database file. */
	private static String downloadRows() {
		// A new helper reads the database file itself, so the check sees stored rows and not
		// in-memory lists; group_concat gives null when the table is empty.
		try (DBHelper db = new DBHelper(Host.app())) {
			return DatabaseUtils.stringForQuery(db.getReadableDatabase(),
					"SELECT group_concat(chapterId || ':' || status) FROM table_dowload", null);
		}
	}

	/** More > download progress. */
	private static ActivityController<DownloadingActivity> open(Activity more) {
		// Row 3 of the More list starts the progress screen; its intent is built into a controller
		// so the test can pause, stop and destroy it.
		Host.clickRow(more.findViewById(R.id.list), 3);
		return Robolectric.buildActivity(DownloadingActivity.class, Host.nextIntent()).setup();
	}

	private static void dialogButton(ListView list, int row, int button) {
		// Clicks a row, presses the given button on the dialog that opens, then idles so the
		// button's handlers run.
		Host.clickRow(list, row);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Host.idle();
	}
}
