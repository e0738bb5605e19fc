/*
 * Checks the feedback page, the More tab's seventh row. Without a login the send is refused
 * locally, an unknown uid is refused by the backend, and blank text is refused locally. Only then
 * is a single request sent, carrying the text and the uid. The uid is set directly on LogicFace
 * instead of by logging in.
 */
package com.milelio.fenghuangting.ui.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	/**
	 * Waits until the latest showing dialog carries the given info text, without pressing its
	 * button.
	 */
	private static void waitForAnswer(int text) {
		String want = Host.app().getString(text);
		Host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.info) != null
					&& want.equals(((TextView) d.findViewById(R.id.info)).getText().toString());
		});
	}

	@Test
	public void sendsFeedbackOnlyWhenLoggedInAndNotEmpty() throws Exception {
		Host.setUp();
		Host.start();
		LogicFace.tabHost.setCurrentTabByTag("tab4");
		Host.idle();
		Host.clickRow((ListView) LogicFace.currentActivity.findViewById(R.id.list), 6);
		FeedBackActivity page = (FeedBackActivity) Host.next();
		EditText text = page.findViewById(R.id.edit_msg);
		text.setText("很好听 & 谢谢");
		page.findViewById(R.id.commit).performClick();
		assertEquals(page.getString(R.string.no_login_tip), ShadowToast.getTextOfLatestToast());
		// the uid a login leaves; one the server doesn't know is refused
		LogicFace.getInstance().uid = "99";
		page.findViewById(R.id.commit).performClick();
		waitForAnswer(R.string.suggest_fail);
		LogicFace.getInstance().uid = "1";
		// Text of spaces only counts as empty.
		text.setText("  ");
		page.findViewById(R.id.commit).performClick();
		assertEquals(page.getString(R.string.suggest_error), ShadowToast.getTextOfLatestToast());
		text.setText("很好听 & 谢谢");
		page.findViewById(R.id.commit).performClick();
		waitForAnswer(R.string.suggest_ok);
		List<Map<String, String>> got = Host.backend.received("FeedbackReq");
		// The send with uid 99 was refused and is not counted, so exactly one request is recorded.
		assertEquals(1, got.size());
		assertEquals("很好听 & 谢谢", got.get(0).get("content"));
		assertEquals("1", got.get(0).get("u_id"));
		// The success dialog's yes closes the page.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertTrue(page.isFinishing());
	}
}
