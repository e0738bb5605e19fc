/*
 * Checks when PayManager.needMoney asks for payment. A chapter called with "0" and 0 is free, and
 * so is a chapter already in downloadedId. Otherwise, a user who is not logged in is sent to
 * LoginActivity with a toast, while a logged-in user stays on the page.
 */
package com.milelio.fenghuangting.logic;

import static org.junit.Assert.*;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.ui.activity.more.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {

	@Test
	public void onlyPricedChaptersNotDownloadedNeedMoney() throws Exception {
		Host.setUp();
		Host.start();
		PayManager pay = PayManager.getInstance();
		assertFalse(pay.needMoney("1", "0", 0));
		// Marking "4" as downloaded makes it free, although it is called with the same kind of
		// arguments that charge for "5".
		DownloadManager.getInstance().downloadedId.add("4");
		assertFalse(pay.needMoney("4", "2", 3));
		// No activity was started for a free chapter.
		assertNull(Host.nextIntent());

		assertTrue(pay.needMoney("5", "2", 4));
		assertEquals(LoginActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		assertEquals(Host.app().getString(R.string.buy_no_login_tip), ShadowToast.getTextOfLatestToast());

		// A non-empty uid counts as logged in, so no login screen is opened.
		LogicFace.getInstance().uid = "1";
		assertTrue(pay.needMoney("5", "3", 4));
		assertNull(Host.nextIntent());
	}
}
