/*
 * Checks how DownloadManager restores the downloads an earlier run saved and how it resumes them.
 * Each test writes rows through DownloadDBHelper before Host.start, so the manager reads them as
 * the app starts. The second test also places partial and full files in the download folder and
 * lets the stub backend serve the bytes.
 */
package com.milelio.fenghuangting.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;

import com.milelio.fenghuangting.db.DBHelper;
import com.milelio.fenghuangting.db.DownloadDBHelper;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.ui.bean.DownItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	/** Rows saved by an earlier run: status 1 is finished, every other status pending. */
	@Test
	public void initDataSplitsByStatusAndUpdateCacheMovesOnlyFinished() throws Exception {
		saveRows(0, 1, 2, 4, 8, 9);
		Host.start();
		DownloadManager dm = DownloadManager.getInstance();
		// With statuses 0, 1, 2, 4, 8 and 9, only index 1 has status 1. So ids 0, 2, 3, 4 and 5
		// are pending and id 1 is finished, each kept in row order.
		assertEquals(Arrays.asList("0", "2", "3", "4", "5"), dm.downloadingdId);
		assertEquals(Arrays.asList("1"), dm.downloadedId);
		assertEquals(5, dm.lstNotDownloadedTask.size());
		DownItem item = dm.getNotDownItem("5");
		// 16384 of 65536 bytes is 25 percent.
		assertEquals(25, item.downloadPercent);

		item.status = DownItem.STATUS_DOWNLOAD_FAILED;
		// A failed status leaves the item pending, so all five remain.
		dm.updateCache(item);
		assertEquals(5, dm.lstNotDownloadedTask.size());
		item.status = DownItem.STATUS_DOWNLOAD_FINISH;
		// Finishing moves "5" out of the pending ids and appends it after "1". The item itself
		// lands at index 1 of lstDownloadedTask.
		dm.updateCache(item);
		assertEquals(Arrays.asList("0", "2", "3", "4"), dm.downloadingdId);
		assertEquals(Arrays.asList("1", "5"), dm.downloadedId);
		assertEquals(1, dm.lstDownloadedTask.indexOf(item));
	}

	/**
	 * A download paused in an earlier run continues from the part saved on the SD card (a Range
	 * request); a file that is already as long as the download starts over.
	 */
	@Test
	public void pausedDownloadContinuesFromTheSavedPart() throws Exception {
		// Two rows with status 9, so both are pending.
		saveRows(9, 9);
		Host.start();
		DownloadManager dm = DownloadManager.getInstance();
		File part = file("0"), full = file("1");
		// Chapter 0 has 20000 of its 65536 bytes saved; chapter 1's file is already full length.
		Files.write(part.toPath(), new byte[20000]);
		Files.write(full.toPath(), new byte[65536]);
		for (DownItem item : dm.lstNotDownloadedTask.toArray(new DownItem[0])) {
			// Each item's messages go to a main-looper handler, which Host.waitFor idles.
			item.msgHandler = new Handler(Looper.getMainLooper());
			dm.onContinueTask(item);
		}
		Host.waitFor(() -> dm.downloadedId.size() == 2);
		byte[] resumed = Files.readAllBytes(part.toPath());
		assertEquals(65536, resumed.length);
		// The resumed file keeps its first 20000 saved bytes, which are zeros, and gains the rest
		// from the backend up to 65536.
		assertArrayEquals(new byte[20000], Arrays.copyOf(resumed, 20000));
		// The full-length file was fetched again from the start: its length is unchanged, but it
		// is no longer all zeros.
		assertFalse(Arrays.equals(new byte[65536], Files.readAllBytes(full.toPath())));
		assertEquals(65536, full.length());
	}

	/** One row per status, its position as chapter id, a quarter of 64 KB done, as DownloadDBHelper saves them. */
	private static void saveRows(int... statuses) throws Exception {
		// setUp nulls LogicFace.db, so the DBHelper is assigned after it.
		Host.setUp();
		LogicFace.db = new DBHelper(Host.app());
		for (int i = 0; i < statuses.length; i++) {
			DownItem item = new DownItem();
			item.chapter_id = String.valueOf(i);
			// Chapter id i fetches file i + 1, so chapter 0 downloads 1.mp3.
			item.url = "http://www.app-server.example:8080/ptbServer/audio/" + (i + 1) + ".mp3";
			item.status = statuses[i];
			item.fileSize = 65536;
			item.getfileSize = 16384;
			new DownloadDBHelper().addInfo(item);
		}
	}

	private static File file(String id) {
		return new File(FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH + id);
	}
}
