/*
 * Checks the recently played tab across two launches of the app that share one database. The first
 * launch plays a chapter of each of two books for different times and stops them, then plays and
 * stops a news item. The second launch lists the two books with the chapter and time each stopped
 * at, and resumes each one into its chapter list. It also checks that the playing book is left
 * out, and deletes rows one at a time and then all at once, checking the database table after each
 * delete.
 */
package com.milelio.fenghuangting.ui.activity.latest;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.db.DBHelper;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LatestActivityTest {

	/** Two books played and stopped; after a restart the latest tab lists them, resumes one, deletes one and all. */
	@Test
	public void playedBooksAreListedResumedAndDeleted() throws Exception {
		HomeActivity first = launch();
		// nothing played yet: nothing to delete
		LogicFace.tabHost.setCurrentTabByTag("tab3");
		Host.idle();
		View deleteAll = first.getLocalActivityManager().getActivity("tab3").findViewById(R.id.delete_all);
		// With nothing played yet, the delete-all button is hidden.
		assertEquals(View.INVISIBLE, deleteAll.getVisibility());
		Host.clickRow(chapterList("1001", "天龙八部"), 1);
		// Row 1, chapter 2, plays for 5.7 s and is stopped at 00:05.
		Host.play(5700);
		stop();
		Host.clickRow(chapterList("1002", "射雕英雄传"), 0);
		// Row 0 of the other book is stopped at 00:03 after 3.7 s.
		Host.play(3700);
		stop();
		showLatestAgain();
		// deleteAll belongs to the first launch's tab, which now has rows to delete.
		assertEquals(View.VISIBLE, deleteAll.getVisibility());
		// news played and stopped afterwards leaves the book's time alone
		ListView top = LogicFace.homeActivity.findViewById(R.id.list);
		Host.waitFor(() -> top.getAdapter().getCount() == 3);
		// Row 2 of the home list opens a list of three news items.
		Host.clickRow(top, 2);
		ListView news = Host.next().findViewById(R.id.list);
		Host.waitFor(() -> news.getAdapter().getCount() == 3);
		Host.clickRow(news, 0);
		Host.play(2000);
		stop();

		HomeActivity home = launch();
		LogicFace.tabHost.setCurrentTabByTag("tab3");
		Host.idle();
		LatestActivity latest = (LatestActivity) home.getLocalActivityManager().getActivity("tab3");
		ListView list = latest.findViewById(R.id.list);
		// Only the two books are listed: the news item played after them added no row.
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 played for 5.7 s reads 第2集 and 00:05: the episode number is the row index plus
		// one, and the time is in whole seconds.
		assertEquals("天龙八部 第2集00:05", Host.rowText(list, 0, R.id.name) + " " + Host.rowText(list, 0, R.id.detail));
		assertEquals("射雕英雄传 第1集00:03", Host.rowText(list, 1, R.id.name) + " " + Host.rowText(list, 1, R.id.detail));

		Host.clickRow(list, 0);
		ChapterListActivity chapters = (ChapterListActivity) Host.next();
		Host.waitFor(() -> chapters.adapter.getCount() == 12);
		Host.play(1000);
		ListView rows = chapters.findViewById(R.id.list);
		// The resumed chapter's row is highlighted in opaque red, and playback goes on from the
		// stored 00:05.
		assertEquals(0xffff0000, ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.name))
				.getCurrentTextColor());
		assertEquals("00:05", ((TextView) chapters.findViewById(R.id.position)).getText().toString());

		// back on the tab, the book now playing is left out
		showLatestAgain();
		// Book 1001 is now playing, so only 1002 is listed.
		assertEquals(1, list.getAdapter().getCount());
		// the other book resumes at its own time; the first keeps its chapter and time
		Host.clickRow(list, 0);
		ChapterListActivity other = (ChapterListActivity) Host.next();
		Host.waitFor(() -> other.adapter.getCount() == 3);
		Host.play(1000);
		assertEquals("00:03", ((TextView) other.findViewById(R.id.position)).getText().toString());
		other.findViewById(R.id.next_object).performClick();
		Host.play(1000);
		// Next starts the following chapter from its beginning, not from the stored time.
		assertEquals("00:00", ((TextView) other.findViewById(R.id.position)).getText().toString());
		showLatestAgain();
		// With 1002 playing, 1001 is back with the same chapter and time as before.
		assertEquals("天龙八部 第2集00:05", Host.rowText(list, 0, R.id.name) + " " + Host.rowText(list, 0, R.id.detail));
		View delete = list.getAdapter().getView(0, null, list).findViewById(R.id.delete_s);
		Host.touch(delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// The table still holds the playing book, 1002, which the list leaves out.
		assertEquals("1002", latestIds());
		latest.findViewById(R.id.delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		// group_concat over an empty table gives null.
		assertEquals(null, latestIds());
	}

	/** Another tab, then back to the latest tab, which lists the books anew. */
	private static void showLatestAgain() {
		LogicFace.tabHost.setCurrentTabByTag("tab1");
		LogicFace.tabHost.setCurrentTabByTag("tab3");
		Host.idle();
	}

	/** The stop button of the chapter list on screen. */
	private static void stop() {
		LogicFace.currentActivity.findViewById(R.id.reset_object).performClick();
		Host.idle();
	}

	/** A (re)start of the app; the database stays. A stream takes a moment to prepare. */
	private static HomeActivity launch() throws Exception {
		Host.setUp();
		return Host.start();
	}

	/** Opens a book's chapter list as the book list does. */
	private static ListView chapterList(String id, String name) {
		Intent intent = new Intent(Host.app(), ChapterListActivity.class).putExtra("name", name)
				.putExtra("id", id).putExtra("isSecondList", "1");
		ChapterListActivity chapters = Robolectric.buildActivity(ChapterListActivity.class, intent).setup().get();
		Host.waitFor(() -> chapters.adapter.getCount() > 0);
		return chapters.findViewById(R.id.list);
	}

	/** The book ids of the latest rows, read back from the database file. */
	private static String latestIds() {
		try (DBHelper db = new DBHelper(Host.app())) {
			return DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT group_concat(id) FROM table_latest", null);
		}
	}
}
