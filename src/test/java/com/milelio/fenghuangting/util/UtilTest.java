package com.milelio.fenghuangting.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void playedTimeShowsAsMinutesAndSecondsAndBack() {
		assertEquals("00:00", Util.longTimeToString(0));
		assertEquals("01:23", Util.longTimeToString(83999));
		assertEquals("61:01", Util.longTimeToString(3661000));
		assertEquals(83000, Util.stringToLong("01:23"));
		assertEquals(3661000, Util.stringToLong(Util.longTimeToString(3661000)));
		assertEquals(754000, Util.stringToLong(" 12:34 "));
	}
}
