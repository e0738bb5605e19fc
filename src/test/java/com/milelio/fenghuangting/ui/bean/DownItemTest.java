package com.milelio.fenghuangting.ui.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.milelio.fenghuangting.logic.FusionCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownItemTest {

	/** A timeout then an error (or the reverse) sends one failure message; setTag lets progress through again. */
	@Test
	public void onlyTheFirstFailureIsReported() throws Exception {
		List<Integer> sent = new ArrayList<Integer>();
		DownItem timedOut = item(sent);
		timedOut.downloadPercent = 40;
		timedOut.onTimeOut();
		timedOut.onError(500, "Internal Server Error");
		timedOut.startDownloadCallback();
		timedOut.onProgressChanged(1024, 2048);
		DownItem failed = item(sent);
		failed.onError(404, "Not Found");
		failed.onTimeOut();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(FusionCode.NETWORK_TIMEOUT_ERROR, FusionCode.MSG_DOWNLOAD_FAILED), sent);
		assertEquals(DownItem.STATUS_DOWNLOAD_FAILED, timedOut.status);
		assertEquals(0, timedOut.downloadPercent);
		assertFalse(new File(timedOut.downPath).exists());
		assertEquals("SC_NOT_FOUND", failed.errMsg);

		sent.clear();
		timedOut.setTag();
		timedOut.onProgressChanged(512, 2048);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(FusionCode.MSG_DOWNLOAD_PROCESS), sent);
		assertEquals(25, timedOut.downloadPercent);
	}

	private static DownItem item(List<Integer> sent) throws Exception {
		DownItem item = new DownItem();
		File part = File.createTempFile("part", null);
		Files.write(part.toPath(), new byte[100]);
		item.downPath = part.getPath();
		item.msgHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sent.add(msg.what);
			}
		};
		return item;
	}
}
