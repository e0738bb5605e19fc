/*
 * Feeds the category and news parsers the same data under status "0" and then "1", expecting empty
 * lists first and then the parsed first row. OnlineFirstManager and OnlineSecondManager read the
 * same category reply. The app is not started; a plain activity is set as the current one instead.
 */
package com.milelio.fenghuangting.logic.online;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The category and news lists are read only from a reply whose status is "1". */
@RunWith(RobolectricTestRunner.class)
public class ListParseTest {

	@After
	public void tearDown() {
		// Stops the backend that setUp started, even when an assertion fails.
		Host.backend.stop();
	}

	@Test
	public void aStatusOtherThan1GivesAnEmptyList() throws Exception {
		Host.setUp();
		LogicFace.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The strings lack the opening brace and status, so each reply can be built twice with
		// only the status changed.
		String categories = "\"data\":[{\"name\":\"小说\",\"type\":\"0\",\"category\":\"1\",\"ischild\":\"1\"}]}";
		String news = "\"data\":[{\"id\":\"901\",\"name\":\"今日要闻\",\"length\":\"05:00\",\"url\":\"u\",\"add_time\":\"t\"}]}";
		JSONObject c = new JSONObject("{\"status\":\"0\"," + categories);
		assertEquals(0, OnlineFirstManager.getInstance().parseList(c).size());
		assertEquals(0, OnlineSecondManager.getInstance().parseList(c).size());
		assertEquals(0, NewsListManager.getInstance().parseList(new JSONObject("{\"status\":\"0\"," + news)).size());

		c = new JSONObject("{\"status\":\"1\"," + categories);
		assertEquals("小说", OnlineFirstManager.getInstance().parseList(c).get(0).name);
		// ischild is read as the string "1", not a number.
		assertEquals("1", OnlineSecondManager.getInstance().parseList(c).get(0).ischild);
		assertEquals("901", NewsListManager.getInstance().parseList(new JSONObject("{\"status\":\"1\"," + news)).get(0).id);
	}
}
