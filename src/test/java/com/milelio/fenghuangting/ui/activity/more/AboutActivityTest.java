/*
 * Opens the more tab of a started app and checks that its sixth row is the about entry. Tapping
 * that row must start AboutActivity, which becomes the current activity and shows the about text
 * in the first child of its content layout.
 */
package com.milelio.fenghuangting.ui.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.HomeActivity;
import com.milelio.fenghuangting.ui.bean.FirstListBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@After
	public void tearDown() {
		Host.backend.stop();
	}

	@Test
	public void moreAboutOpensAboutActivity() throws Exception {
		Host.setUp();
		HomeActivity home = Host.start();
		// Tab index 3 is the fourth and last of the home tabs.
		LogicFace.tabHost.setCurrentTab(3);
		Activity more = home.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) more.findViewById(R.id.list);
		assertEquals("关于我们", ((FirstListBean) list.getAdapter().getItem(5)).name);

		Host.clickRow(list, 5);
		Activity about = Host.next();
		assertTrue(about instanceof AboutActivity);
		assertEquals(about, LogicFace.currentActivity);
		// The text is read from the first child of the layout set as content, so the check depends
		// on that layout's child order.
		ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), ((TextView) page.getChildAt(0)).getText().toString());
	}
}
