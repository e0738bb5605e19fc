/*
 * Checks favourites from both ends. Chapters playing in a chapter list are favoured with its fav
 * button, the table is read straight from the database, and the favourites screen from the More
 * tab's third row must list, play, delete and charge for them. Playback moves on the simulated
 * clock through Host.play and is observed through the notification text from notified. Steps
 * depend on the ones before them: the playing row and the bought chapter carry over.
 */
package com.milelio.fenghuangting.ui.activity.more;

import static com.milelio.fenghuangting.ui.activity.ChapterListActivityTest.notified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavListActivityTest {

	/** A bought chapter and two free ones favoured in the chapter list; More > favourites lists, plays and deletes them. */
	@Test
	public void favouritesAreStoredListedPlayedAndDeleted() throws Exception {
		Host.setUp();
		HomeActivity home = Host.start();
		// User 1 owns chapter 4, so it plays without a pay dialog.
		LogicFace.getInstance().uid = "1";
		Host.backend.markBought("4");
		Intent intent = new Intent(Host.app(), ChapterListActivity.class).putExtra("name", "天龙八部")
				.putExtra("id", "1001").putExtra("isSecondList", "1");
		ActivityController<ChapterListActivity> c = Robolectric.buildActivity(ChapterListActivity.class, intent).setup();
		ChapterListActivity chapters = c.get();
		Host.waitFor(() -> chapters.adapter.getCount() == 12);
		TextView tip = chapters.findViewById(R.id.tip);
		// Positions 3, 0 and 1 are chapters 4, 1 and 2, and the table keeps this order of
		// insertion, giving 4,1,2.
		for (int pos : new int[] { 3, 0, 1 }) {
			Host.clickRow(chapters.findViewById(R.id.list), pos);
			String playing = "正在播放：" + chapters.adapter.getItem(pos).name;
			Host.waitFor(() -> playing.equals(notified()));
			// Each chapter must be playing before fav is pressed, because the ids stored are those
			// of the chapters played.
			Host.play(200);
			chapters.findViewById(R.id.fav).performClick();
			assertEquals(chapters.getString(R.string.add_fav), tip.getText().toString());
		}
		// Pressing fav again on the same chapter reports it as already favoured and adds no row.
		chapters.findViewById(R.id.fav).performClick();
		assertEquals(chapters.getString(R.string.has_fav), tip.getText().toString());
		c.pause().stop().destroy();
		assertEquals("4,1,2", favIds());

		LogicFace.tabHost.setCurrentTabByTag("tab4");
		Host.idle();
		ListView menu = home.getLocalActivityManager().getActivity("tab4").findViewById(R.id.list);
		Host.clickRow(menu, 2);
		FavListActivity fav = (FavListActivity) Host.next();
		ListView list = fav.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 is chapter 1, with its book name as the detail.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("第一回 青衫磊落险峰行 天龙八部", ((TextView) row.findViewById(R.id.name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.detail)).getText());

		Host.clickRow(list, 2);
		Host.play(2000);
		assertTrue(LogicFace.getInstance().getPlayerEngineInterface().isPlaying());
		assertEquals("00:01", ((TextView) fav.findViewById(R.id.position)).getText().toString());
		Host.autoPlayToTheLast(fav, "第二回 玉壁月华明");

		// the playing last row deleted, play goes on with the row now last
		Host.touch(list.getAdapter().getView(2, null, list).findViewById(R.id.delete_s));
		// Deleting asks for a confirm; the row and its stored id are removed together.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("4,1", favIds());
		// play_object resumes playback on the list as it now stands.
		fav.findViewById(R.id.play_object).performClick();
		Host.play(1000);
		assertEquals("正在播放：第一回 青衫磊落险峰行", notified());
		// that one deleted too, the page opened again plays the bought chapter left, on its controls
		Host.touch(list.getAdapter().getView(1, null, list).findViewById(R.id.delete_s));
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		// Finishing the screen and opening it again makes it reload from the table, where only
		// chapter 4 is left.
		fav.finish();
		Host.clickRow(menu, 2);
		fav = (FavListActivity) Host.next();
		View play = fav.findViewById(R.id.play_object);
		play.performClick();
		Host.waitFor(() -> "正在播放：第四回 崖高人远".equals(notified()));
		Host.play(1000);
		assertEquals(View.VISIBLE, play.getVisibility());

		// a fresh backend knows no purchase: declined, or refused, the chapter can be asked for again
		fav.findViewById(R.id.reset_object).performClick();
		// Restarting the backend drops the purchase, so playing chapter 4 now brings up the pay
		// dialog.
		Host.backendDown();
		Host.backendUp();
		for (int button : new int[] { R.id.no, R.id.yes }) {
			// It is cleared each round so the wait sees the new pay dialog and not the one from
			// the round before.
			LogicFace.payDialog = null;
			play.performClick();
			Host.waitFor(() -> LogicFace.payDialog != null && LogicFace.payDialog.isShowing());
			LogicFace.payDialog.findViewById(button).performClick();
			String refused = fav.getString(R.string.buy_error);
			// Declining shows no toast, so only the yes round waits for the buy error text.
			Host.waitFor(() -> button == R.id.no || refused.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.VISIBLE, play.getVisibility());
		}

		fav.findViewById(R.id.delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertTrue(fav.isFinishing());
		// Delete all empties the table, so group_concat returns null.
		assertEquals(null, favIds());
	}

	/** Read back from the database file, apart from the screens that wrote it. */
	private static String favIds() {
		// A separate helper on the same file, closed after the query.
		try (DBHelper db = new DBHelper(Host.app())) {
			return DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT group_concat(chapterId) FROM table_fav",
					null);
		}
	}
}
