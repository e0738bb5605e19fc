/*
 * Follows downloads from the chapter list to the download tab and then to a book's own list.
 * Chapters are downloaded by touching their rows' download buttons, and the download tab then
 * groups them into one row per book with a chapter count. A book's list plays the local file,
 * deletes one row or all rows, and opens the online chapter list from its footer. It can also be
 * reused for another book through a new intent. A media info provider records every data source
 * the player opens, and finished downloads are read back from the database file at the end.
 */
package com.milelio.fenghuangting.ui.activity.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.db.DBHelper;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.activity.ChapterListActivityTest;
import com.milelio.fenghuangting.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadActivityTest {

	/** Downloads of two books grouped by book; a book's list plays, deletes, goes online. */
	@Test
	public void finishedDownloadsAreGroupedPlayedAndDeleted() throws Exception {
		Host.setUp();
		List<DataSource> played = new ArrayList<DataSource>();
		// Every prepare is recorded and given the stub's track length and prepare time, so
		// playback runs without real media.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, Host.PREPARE_MS);
		});
		HomeActivity home = Host.start();
		download("1001", "天龙八部", 0, 1);
		download("1002", "射雕英雄传", 0);
		// Three chapters in all: rows 0 and 1 of book 1001 and row 0 of book 1002.
		Host.waitFor(() -> DownloadManager.getInstance().downloadedId.size() == 3);

		LogicFace.tabHost.setCurrentTabByTag("tab2");
		Host.idle();
		MyDownloadActivity books = (MyDownloadActivity) home.getLocalActivityManager().getActivity("tab2");
		ListView list = books.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// One row per book with its name and chapter count: 1001 has two chapters, 1002 one.
		assertEquals("天龙八部 共2集", Host.rowText(list, 0, R.id.name) + " " + Host.rowText(list, 0, R.id.number));
		assertEquals("射雕英雄传 共1集", Host.rowText(list, 1, R.id.name) + " " + Host.rowText(list, 1, R.id.number));

		Host.clickRow(list, 0);
		// The book row's tap only starts an intent, so the test builds the activity from the
		// intent that tap sent.
		ActivityController<DownloadedListActivity> c = Robolectric.buildActivity(DownloadedListActivity.class,
				Host.nextIntent()).setup();
		DownloadedListActivity chapters = c.get();
		ListView rows = chapters.findViewById(R.id.list);
		assertEquals(2 + 1, rows.getAdapter().getCount()); // two chapters and the footer
		assertEquals("第二回 玉壁月华明", Host.rowText(rows, 1, R.id.name));
		Host.clickRow(rows, 1);
		Host.play(2000);
		assertTrue(LogicFace.getInstance().getPlayerEngineInterface().isPlaying());
		String dir = FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH;
		// The last source opened is the downloaded file under the download folder, named by
		// chapter id "2", not a URL.
		assertEquals(DataSource.toDataSource(dir + "2"), played.get(played.size() - 1)); // the local file
		Host.autoPlayToTheLast(chapters, "第二回 玉壁月华明");

		// Row 0's delete removes the first chapter from the list and its file from the download
		// folder.
		Host.touch(rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete_s));
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertEquals(1 + 1, rows.getAdapter().getCount());
		assertFalse(new File(dir + "1").exists());
		// the playing last row moved up: play goes on with it
		chapters.findViewById(R.id.play_object).performClick();
		Host.play(1000);
		assertEquals("正在播放：第二回 玉壁月华明", ChapterListActivityTest.notified());

		// the screen, reused for the other book, plays that book's chapter, then the first book again
		c.pause().newIntent(new Intent(Host.app(), DownloadedListActivity.class).putExtra("id", "1002")
				.putExtra("name", "射雕英雄传")).resume();
		Host.clickRow(rows, 0);
		Host.play(1000);
		assertEquals("正在播放：第一回 风雪惊变", ChapterListActivityTest.notified());
		c.pause().newIntent(new Intent(Host.app(), DownloadedListActivity.class).putExtra("id", "1001")
				.putExtra("name", "天龙八部")).resume();

		// With one chapter left, index 1 is the footer. Its more button opens this book's online
		// chapter list with isSecondList "1".
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.more).performClick();
		Intent online = Host.nextIntent();
		assertEquals(ChapterListActivity.class.getName(), online.getComponent().getClassName());
		assertEquals("1001 天龙八部 1", online.getStringExtra("id") + " " + online.getStringExtra("name") + " "
				+ online.getStringExtra("isSecondList"));

		chapters.findViewById(R.id.delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		// Deleting all of this book's downloads empties the list, so the screen finishes.
		assertTrue(chapters.isFinishing());
		assertFalse(new File(dir + "2").exists());
		// Only the other book's chapter is still a finished download. group_concat over a single
		// row adds no separator, so its id comes back alone.
		assertEquals("21", downloadedIds());
	}

	/** Opens the book's chapter list as the book list does and taps the rows' download buttons. */
	private static void download(String id, String name, int... positions) {
		Intent intent = new Intent(Host.app(), ChapterListActivity.class).putExtra("name", name)
				.putExtra("id", id).putExtra("isSecondList", "1");
		ChapterListActivity chapters = Robolectric.buildActivity(ChapterListActivity.class, intent).setup().get();
		Host.waitFor(() -> chapters.adapter.getCount() > 0);
		ListView rows = chapters.findViewById(R.id.list);
		// Positions are row indexes in the book's chapter list. With no positions the list is only
		// opened and loaded.
		for (int pos : positions) {
			Host.touch(rows.getAdapter().getView(pos, null, rows).findViewById(R.id.down));
		}
	}

	/** The chapter ids of finished downloads, read back from the database file. */
	private static String downloadedIds() {
		try (DBHelper db = new DBHelper(Host.app())) {
			// Status 1 marks a finished download. With no matching row, group_concat gives null.
			return DatabaseUtils.stringForQuery(db.getReadableDatabase(),
					"SELECT group_concat(chapterId) FROM table_dowload WHERE status = ?", new String[] { "1" });
		}
	}
}
