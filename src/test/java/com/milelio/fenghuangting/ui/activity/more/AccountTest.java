/*
 * Drives the account screens under Robolectric: the More tab's second row opens the login page,
 * and the outcome of a login, or of a registration handed back to it, is read from LogicFace's
 * shared uid and from that row's label. openMore must run first in each test, because it resets
 * Host and sets the home, more and rows fields that the helpers read. After each click the tests
 * step the looper through Host.idle or Host.waitFor, because backend answers and dialogs arrive
 * asynchronously.
 */
package com.milelio.fenghuangting.ui.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.HomeActivity;
import com.milelio.fenghuangting.ui.bean.FirstListBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * openMore sets these three fields and the helpers read them, so each test gets a fresh set.
	 */
	private HomeActivity home;
	private MoreActivity more;
	private ListView rows;

	/** The app on its More tab, whose second row is login or logoff. */
	private void openMore() throws Exception {
		Host.setUp();
		home = Host.start();
		// Idling after the switch lets the tab's activity come up before currentActivity is cast
		// to MoreActivity.
		LogicFace.tabHost.setCurrentTabByTag("tab4");
		Host.idle();
		more = (MoreActivity) LogicFace.currentActivity;
		rows = more.findViewById(R.id.list);
	}

	private String row(int i) {
		// Reads the label from the adapter's bean rather than from a row view, so it follows the
		// list data even when no view has been laid out.
		return ((FirstListBean) rows.getAdapter().getItem(i)).name;
	}


	/**
	 * Sets the text directly on the field, with no key events.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits for the InfoDialog with that text and presses its button. */
	private static void answer(int text) {
		// The string is resolved once, outside the poll, so each check compares plain strings.
		String want = Host.app().getString(text);
		Host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The latest dialog may be an older one, may not be showing yet, or may have no info
			// view, so all three are checked before its yes button is pressed.
			return d != null && d.isShowing() && d.findViewById(R.id.info) != null
					&& want.equals(((TextView) d.findViewById(R.id.info)).getText().toString());
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		Host.idle();
	}

	/** The login page closes and the home screen with its tab comes back. */
	private void backHome() {
		// Pausing and resuming the embedded activity manager resumes the tab's activity, which is
		// what brings the More rows up to date after the login.
		home.getLocalActivityManager().dispatchPause(false);
		home.getLocalActivityManager().dispatchResume();
		Host.idle();
	}

	@Test
	public void loginAndLogoff() throws Exception {
		openMore();
		assertEquals("登录", row(1));
		Host.clickRow(rows, 1);
		LoginActivity login = (LoginActivity) Host.next();
		// An empty form is rejected on the client with a toast, and no dialog is shown.
		Host.touch(login.findViewById(R.id.login));
		assertEquals(login.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		type(login, R.id.edit_name, "tester");
		type(login, R.id.edit_pwd, "wrong");
		Host.touch(login.findViewById(R.id.login));
		answer(R.string.login_fail);
		// A refused login leaves uid as the empty string.
		assertEquals("", LogicFace.getInstance().uid);
		type(login, R.id.edit_pwd, "123456");
		Host.touch(login.findViewById(R.id.login));
		answer(R.string.login_success);
		// Pressing yes on the success dialog finishes the login page, and uid becomes the
		// backend's id for this user, 1.
		assertTrue(login.isFinishing());
		assertEquals("1", LogicFace.getInstance().uid);
		backHome();
		assertEquals("注销", row(1));
		// logoff asks first
		Host.clickRow(rows, 1);
		// Logoff first shows a confirm dialog; yes clears uid, and the row goes back to the login
		// label.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		Host.idle();
		assertEquals("", LogicFace.getInstance().uid);
		assertEquals("登录", row(1));
	}

	@Test
	public void registThenLogsIn() throws Exception {
		openMore();
		Host.clickRow(rows, 1);
		LoginActivity login = (LoginActivity) Host.next();
		Host.touch(login.findViewById(R.id.regist));
		RegistActivity regist = (RegistActivity) Host.next();
		type(regist, R.id.edit_email, "reader+1@mail.example");
		type(regist, R.id.edit_pwd, "my secret&1%");
		// not without the agreement, nor after its 不同意
		Host.touch(regist.findViewById(R.id.regist));
		assertEquals(regist.getString(R.string.proto_error), ShadowToast.getTextOfLatestToast());
		regist.findViewById(R.id.protocol).performClick();
		// Opening the agreement and then declining it with reagree still counts as not agreed.
		regist.findViewById(R.id.reagree).performClick();
		// The reset makes the next assertion see a new toast rather than the one left from the
		// first attempt.
		ShadowToast.reset();
		Host.touch(regist.findViewById(R.id.regist));
		assertEquals(regist.getString(R.string.proto_error), ShadowToast.getTextOfLatestToast());
		regist.findViewById(R.id.protocol).performClick();
		regist.findViewById(R.id.agree).performClick();
		Host.touch(regist.findViewById(R.id.regist));
		answer(R.string.regist_success);
		assertTrue(regist.isFinishing());
		// The backend fake records each request by its type; the plus, space, ampersand and
		// percent must arrive unchanged, so name and password are compared as one string.
		var sent = Host.backend.received("RegisterReq").get(0);
		assertEquals("reader+1@mail.example my secret&1%", sent.get("name") + " " + sent.get("pwd"));
		// its result goes back to the login page, which logs in with it
		Intent data = shadowOf(regist).getResultIntent();
		// The register page's result code and intent are handed to the login page by hand through
		// its shadow, which delivers them as an activity result.
		shadowOf(login).receiveResult(new Intent(login, RegistActivity.class), shadowOf(regist).getResultCode(), data);
		answer(R.string.login_success);
		// The newly registered account gets uid 2 from the backend.
		assertEquals("2", LogicFace.getInstance().uid);
	}
}
