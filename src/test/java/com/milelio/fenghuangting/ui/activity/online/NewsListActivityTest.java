package com.milelio.fenghuangting.ui.activity.online;

import static com.milelio.fenghuangting.ui.activity.ChapterListActivityTest.notified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.media.PlayerEngine;
import com.milelio.fenghuangting.ui.bean.NewsBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {
	private Activity news;

	@After
	public void tearDown() {
		Host.backend.stop();
	}

	@Test
	public void newsCategoryListsAndPlaysTheNews() throws Exception {
		Host.setUp().setVersion("1.0", "1");
		Host.start();
		ListView top = (ListView) LogicFace.homeActivity.findViewById(R.id.list);
		Host.waitFor(() -> top.getAdapter().getCount() == 3);
		Host.clickRow(top, 2);
		news = Host.next();
		assertTrue(news instanceof NewsListActivity);
		assertEquals("新闻", text(R.id.list_title));
		ListView list = (ListView) news.findViewById(R.id.list);
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("财经快讯", ((NewsBean) list.getAdapter().getItem(1)).name);
		PlayerEngine engine = LogicFace.getInstance().getPlayerEngineInterface();

		Host.clickRow(list, 0);
		Host.play(1500);
		assertTrue(engine.isPlaying());
		assertEquals("901", LogicFace.getInstance().getPlayingId());
		assertEquals("00:01", text(R.id.position));
		assertEquals("01:00", text(R.id.length));

		click(R.id.play_object);
		assertFalse(engine.isPlaying());
		click(R.id.play_object);
		assertTrue(engine.isPlaying());

		click(R.id.next_object);
		assertEquals("902", LogicFace.getInstance().getPlayingId());
		assertTrue(engine.isPlaying());
		click(R.id.pre_object);
		assertEquals("901", LogicFace.getInstance().getPlayingId());
		click(R.id.pre_object);
		assertEquals(news.getString(R.string.pre_error), ShadowToast.getTextOfLatestToast());

		SeekBar bar = (SeekBar) news.findViewById(R.id.seekBar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		Host.idle();
		assertFalse(engine.isPlaying());
		drag.onProgressChanged(bar, 30000, true);
		drag.onStopTrackingTouch(bar);
		Host.idle();
		Host.play(1000);
		assertTrue(engine.isPlaying());
		assertEquals("00:30", text(R.id.position));
		// pressed and let go without a drag, the thumb leaves playback where it is
		Host.play(5000);
		drag.onStartTrackingTouch(bar);
		Host.idle();
		drag.onStopTrackingTouch(bar);
		Host.play(1000);
		assertEquals("00:36", text(R.id.position));

		click(R.id.reset_object);
		assertFalse(engine.isPlaying());
		assertEquals("--:--", text(R.id.position));

		// item 2 plays, the screen is left and opened again: the controls go on from item 2
		Host.clickRow(list, 1);
		Host.play(1000);
		news.finish();
		Host.clickRow(top, 2);
		news = Host.next();
		ListView again = (ListView) news.findViewById(R.id.list);
		Host.waitFor(() -> again.getAdapter().getCount() == 3);
		Host.play(1000);
		click(R.id.play_object);
		click(R.id.play_object);
		assertEquals("正在播放：财经快讯", notified());
		click(R.id.next_object);
		assertTrue(engine.isPlaying());
		assertEquals("正在播放：体育新闻", notified());
		// news items are free: auto-play moves on, and next after the last says so
		Host.autoPlayToTheLast(news, "体育新闻");
	}

	private void click(int id) {
		news.findViewById(id).performClick();
		Host.idle();
		Host.play(1000);
	}

	/** The text of a view; the times are looked up in the player bar, the rows also have a length. */
	private String text(int id) {
		View bar = (View) news.findViewById(R.id.seekBar).getParent();
		View v = bar.findViewById(id) != null ? bar.findViewById(id) : news.findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
