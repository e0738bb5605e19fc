/*
 * Checks the settings page, the More tab's first row. The auto switch is stored in the setting
 * preferences, and the sleep switch schedules an alarm that stops playback when it fires. Sleep
 * minutes are typed into a dialog that stays open on invalid input. Alarm times are compared with
 * the current clock, with a five-second tolerance.
 */
package com.milelio.fenghuangting.ui.activity.more;

import static com.milelio.fenghuangting.ui.activity.ChapterListActivityTest.notified;
import static com.milelio.fenghuangting.ui.activity.ChapterListActivityTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.dialog.EditDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private SettingActivity settings;

	/**
	 * Every test starts from a fresh Host and home screen.
	 */
	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.start();
	}

	/** More tab, first row. */
	private void openSettings() {
		LogicFace.tabHost.setCurrentTabByTag("tab4");
		Host.idle();
		Host.clickRow((ListView) LogicFace.currentActivity.findViewById(R.id.list), 0);
		settings = (SettingActivity) Host.next();
	}

	/**
	 * Types into the latest dialog and presses yes, then returns that dialog so the caller can
	 * check whether it stayed open.
	 */
	private Dialog setTime(String minutes) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_time)).setText(minutes);
		d.findViewById(R.id.yes).performClick();
		return d;
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// peekNextScheduledAlarm returns null when nothing is scheduled, which the last check
		// relies on.
		return shadowOf(am).peekNextScheduledAlarm();
	}

	@Test
	public void autoPlayAndSleepTimerThatStopsPlayback() throws Exception {
		// The first chapter is played first, so the alarm has something to stop.
		ListView chapters = open("1002", "射雕英雄传").get().findViewById(R.id.list);
		Host.clickRow(chapters, 0);
		Host.play(1000);
		openSettings();
		SharedPreferences prefs = Host.app().getSharedPreferences("setting", Context.MODE_PRIVATE);

		settings.findViewById(R.id.auto).performClick();
		assertTrue(LogicFace.getInstance().isAuto);
		assertTrue(prefs.getBoolean("auto", false));

		settings.findViewById(R.id.isOpen).performClick();
		assertEquals("等待睡眠时间(30分)", ((TextView) settings.findViewById(R.id.info_third)).getText());
		// Turning sleep on uses the default of 30 minutes, 30 × 60000 ms ahead, within 5000 ms.
		assertEquals(30 * 60000, alarm().triggerAtTime - System.currentTimeMillis(), 5000);
		settings.findViewById(R.id.set_time).performClick();
		setTime("1");
		assertEquals("等待睡眠时间(1分)", ((TextView) settings.findViewById(R.id.info_third)).getText());
		assertEquals(1, prefs.getInt("time", 30));
		assertEquals(60000, alarm().triggerAtTime - System.currentTimeMillis(), 5000);

		assertTrue(LogicFace.getInstance().getPlayerEngineInterface().isPlaying());
		// Sending the alarm's PendingIntent stands for the alarm going off; after it, playback is
		// stopped, the notification is gone and the sleep flag is reset.
		alarm().operation.send();
		Host.idle();
		assertFalse(LogicFace.getInstance().getPlayerEngineInterface().isPlaying());
		assertNull(notified());
		assertFalse(LogicFace.getInstance().isSleep);
	}

	@Test
	public void sleepMinutesNeedTheSwitchAndARange() {
		openSettings();
		settings.findViewById(R.id.set_time).performClick();
		// With the switch off, setting the time shows an error toast and opens no EditDialog.
		assertEquals(settings.getString(R.string.setting_time_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof EditDialog);

		settings.findViewById(R.id.isOpen).performClick();
		// The five view opens the minutes dialog used below.
		settings.findViewById(R.id.five).performClick();
		// A blank entry gives the empty error, while 0 and 241 fall just outside 1 to 240; in each
		// case the dialog stays open and sleep_time keeps 30.
		for (String wrong : new String[] { " ", "0", "241" }) {
			assertTrue(setTime(wrong).isShowing());
			assertEquals(wrong.equals(" ") ? "时间不能为空" : "时间只能在1-240分之间", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(30, LogicFace.getInstance().sleep_time);
		// 240, the upper bound, is accepted and closes the dialog.
		assertFalse(setTime("240").isShowing());
		assertEquals(240, LogicFace.getInstance().sleep_time);
		assertEquals(240 * 60000, alarm().triggerAtTime - System.currentTimeMillis(), 5000);

		// Switching sleep off cancels the alarm.
		settings.findViewById(R.id.isOpen).performClick();
		assertNull(alarm());
	}
}
