/*
 * Feeds each manager's parser a reply that carries filled data under a status other than "1", and
 * checks that the data is ignored. BookListManager and SearchManager parse the same book reply,
 * and their totals stay 0 although it carries total 23. The login parse must answer false and
 * leave uid empty.
 */
package com.milelio.fenghuangting.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.more.AppManager;
import com.milelio.fenghuangting.logic.more.LoginManager;
import com.milelio.fenghuangting.logic.online.BookListManager;
import com.milelio.fenghuangting.logic.online.HotManager;
import com.milelio.fenghuangting.logic.online.SearchManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A reply whose status is not "1" gives no rows, no total and no login. */
@RunWith(RobolectricTestRunner.class)
public class ManagerStatusTest {

	@Test
	public void otherStatusGivesNothing() throws Exception {
		Host.setUp();
		Host.start();
		JSONObject books = new JSONObject("{\"status\":\"0\",\"total\":23,\"data\":[{\"id\":\"1001\",\"name\":\"a\","
				+ "\"score\":\"4\",\"image\":\"http://www.app-server.example:8080/ptbServer/pic/1001.png\"}]}");
		// The data holds one complete book, so the empty result shows that the status alone
		// decides.
		assertTrue(BookListManager.getInstance().parseList(books).isEmpty());
		assertEquals(0, BookListManager.getInstance().getTotal());
		assertTrue(SearchManager.getInstance().parseList(books).isEmpty());
		assertEquals(0, SearchManager.getInstance().getTotal());
		// Status "2" is rejected too, not only "0".
		assertTrue(HotManager.getInstance().parseList(new JSONObject("{\"status\":\"2\",\"data\":[{\"keyword\":\"金庸\"}]}")).isEmpty());
		assertTrue(AppManager.getInstance().parseList(new JSONObject("{\"status\":\"0\",\"data\":[{\"id\":\"1\",\"name\":\"a\","
				+ "\"icon\":\"http://www.app-server.example:8080/ptbServer/pic/app1.png\",\"url\":\"http://a.example\"}]}")).isEmpty());
		assertFalse(LoginManager.getInstance().parseInfo(new JSONObject("{\"status\":\"0\",\"data\":{\"uid\":\"1\"}}")));
		// uid keeps the empty value it has after start with no login.
		assertEquals("", LogicFace.getInstance().uid);
	}
}
