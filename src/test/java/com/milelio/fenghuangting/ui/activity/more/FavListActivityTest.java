package com.milelio.fenghuangting.ui.activity.more;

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

@RunWith(RobolectricTestRunner.class)
public class FavListActivityTest {

	/** Two chapters favoured in the chapter list; More > favourites lists, plays and deletes them. */
	@Test
	public void favouritesAreStoredListedPlayedAndDeleted() throws Exception {
		Host.setUp();
		HomeActivity home = Host.start();
		Intent intent = new Intent(Host.app(), ChapterListActivity.class).putExtra("name", "天龙八部")
				.putExtra("id", "1001").putExtra("isSecondList", "1");
		ActivityController<ChapterListActivity> c = Robolectric.buildActivity(ChapterListActivity.class, intent).setup();
		ChapterListActivity chapters = c.get();
		Host.waitFor(() -> chapters.adapter.getCount() == 12);
		TextView tip = chapters.findViewById(R.id.tip);
		for (int pos = 0; pos < 2; pos++) {
			Host.clickRow(chapters.findViewById(R.id.list), pos);
			Host.play(200);
			chapters.findViewById(R.id.fav).performClick();
			assertEquals(chapters.getString(R.string.add_fav), tip.getText().toString());
		}
		chapters.findViewById(R.id.fav).performClick();
		assertEquals(chapters.getString(R.string.has_fav), tip.getText().toString());
		c.pause().stop().destroy();
		assertEquals("1,2", favIds());

		LogicFace.tabHost.setCurrentTabByTag("tab4");
		Host.idle();
		Host.clickRow(home.getLocalActivityManager().getActivity("tab4").findViewById(R.id.list), 2);
		FavListActivity fav = (FavListActivity) Host.next();
		ListView list = fav.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("第一回 青衫磊落险峰行 天龙八部", ((TextView) row.findViewById(R.id.name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.detail)).getText());

		Host.clickRow(list, 1);
		Host.play(2000);
		assertTrue(LogicFace.getInstance().getPlayerEngineInterface().isPlaying());
		assertEquals("00:01", ((TextView) fav.findViewById(R.id.position)).getText().toString());
		Host.autoPlayToTheLast(fav, "第二回 玉壁月华明");

		View delete = list.getAdapter().getView(1, null, list).findViewById(R.id.delete_s);
		Host.touch(delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("1", favIds());
		fav.findViewById(R.id.delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertTrue(fav.isFinishing());
		assertEquals(null, favIds());
	}

	/** Read back from the database file, apart from the screens that wrote it. */
	private static String favIds() {
		try (DBHelper db = new DBHelper(Host.app())) {
			return DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT group_concat(chapterId) FROM table_fav",
					null);
		}
	}
}
