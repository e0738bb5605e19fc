package com.milelio.fenghuangting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilCheckTest {

	private static void refused(boolean ok, int tip) {
		assertFalse(ok);
		assertEquals(Host.app().getString(tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginAndRegistFieldsAreChecked() throws Exception {
		Host.setUp();
		Host.start();
		refused(Util.checkLogin("", "123456"), R.string.name_empty);
		refused(Util.checkLogin("tester", ""), R.string.pwd_empty);
		assertTrue(Util.checkLogin("tester", "123456"));
		refused(Util.checkRegist("", "secret"), R.string.email_empty);
		refused(Util.checkRegist("reader.mail.example", "secret"), R.string.email_error);
		refused(Util.checkRegist("reader@mail.example", ""), R.string.pwd_empty);
		assertTrue(Util.checkRegist("reader@mail.example", "secret"));
	}
}
