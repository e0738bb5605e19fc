/*
 * Tracks chapter downloads in memory and in the download database through DownloadDBHelper. It
 * keeps two item lists, one for pending and one for finished downloads, plus parallel lists of
 * their chapter ids. initData must run before any method that walks the item lists, because those
 * lists stay null until it does. createTask caches, stores and then queues an item. Update moves
 * finished items between the lists and writes them back. The delete methods remove entries from
 * the database and from the cache together.
 */
package com.milelio.fenghuangting.logic;

import com.milelio.fenghuangting.db.DownloadDBHelper;
import com.milelio.fenghuangting.service.http.ConnectionTask;
import com.milelio.fenghuangting.service.threadpool.TaskQueue;
import com.milelio.fenghuangting.ui.bean.DownItem;
import com.milelio.fenghuangting.ui.bean.DownloadedBookItem;
import com.milelio.fenghuangting.util.FileHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DownloadManager {
	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static DownloadManager instance;
	public DownloadDBHelper downHelper;
	/**
	 * Holds the same chapter ids as lstDownloadedTask, so membership can be checked by id alone.
	 */
	public List<String> downloadedId = new ArrayList<String>();
	public List<String> downloadingdId = new ArrayList<String>();
	/**
	 * downloadTask submits every download to this one queue.
	 */
	private TaskQueue downloadQueue = new TaskQueue(1);

	private DownloadManager() {
		downHelper = new DownloadDBHelper();
	}

	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Both item lists are null until initData or its caller assigns them.
	 */
	public List<DownItem> lstNotDownloadedTask;
	public List<DownItem> lstDownloadedTask;

	// 根据ID取得DownLoadItem
	public DownItem getNotDownItem(String id) {
		// Walks the list in order and returns the first matching item, or null when the id is not
		// pending.
		DownItem item = null;
		for (DownItem temp : lstNotDownloadedTask) {
			if (temp.chapter_id.equals(id)) {
				item = temp;
				break;
			}
		}
		return item;
	}

	/**
	 * 删除下载中的一个
	 * 
	 * @param id
	 */
	public void delDownloadingFromDb(String id) {
		// Removes the id from the database, then from the id list, then the first matching cached
		// item. The break stops the loop as soon as the list has been changed.
		downHelper.remove(id);
		downloadingdId.remove(id);
		for (DownItem temp : lstNotDownloadedTask) {
			if (temp.chapter_id.equals(id)) {
				lstNotDownloadedTask.remove(temp);
				break;
			}
		}
	}

	/**
	 * 删除所有下载中的
	 * 
	 * @param ids
	 */
	public void delAllDownloadingFromDb(Vector<String> ids) {
		downHelper.remove(ids);
		downloadingdId.removeAll(ids);
		// Clears the entire pending list, whichever ids were passed.
		lstNotDownloadedTask.clear();
	}

	/**
	 * 删除已下载的一个
	 * 
	 * @param id
	 */
	public void delDownloadedFromDb(String id) {
		downHelper.remove(id);
		// This runs before the cached item is looked up, so it happens even when the id is not in
		// lstDownloadedTask.
		LogicFace.getInstance().updateDownData(id);
		for (DownItem temp : lstDownloadedTask) {
			if (temp.chapter_id.equals(id)) {
				lstDownloadedTask.remove(temp);
				downloadedId.remove(id);
				break;
			}
		}
	}

	/**
	 * 删除所有已下载的
	 * 
	 * @param ids
	 */
	public void delAllDownloadedFromDb(Vector<String> ids) {
		// Each id goes through delDownloadedFromDb, so every id gets its own database removal and
		// LogicFace update.
		int len = ids.size();
		for (int i = 0; i < len; i++) {
			delDownloadedFromDb(ids.get(i));
		}
	}

	public void addToDB(DownItem item) {
	}

	public void updateToDB(DownItem item) {
		downHelper.updateNodeToDB(item);

	}

	public void updateCache(DownItem item) {
		// Only a finished status moves anything. The cached copy is moved, not the item that was
		// passed in.
		if (item.status == DownItem.STATUS_DOWNLOAD_FINISH) {
			for (DownItem temp : lstNotDownloadedTask) {
				if (temp.chapter_id.equals(item.chapter_id)) {
					lstNotDownloadedTask.remove(temp);
					downloadingdId.remove(temp.chapter_id);
					lstDownloadedTask.add(temp);
					downloadedId.add(temp.chapter_id);
					break;
				}
			}
		}
	}

	public void Update(DownItem item) {
		// The cache is updated first, then the database.
		updateCache(item);
		updateToDB(item);
	}

	public void initData() {
		if (downHelper == null) {
			downHelper = new DownloadDBHelper();
		}

		lstNotDownloadedTask = new ArrayList<DownItem>();
		lstDownloadedTask = new ArrayList<DownItem>();

		List<DownItem> lstData = downHelper.getAll();

		for (DownItem downLoadItem : lstData) {
			// Any status other than finished, such as waiting or paused, counts as pending.
			if (downLoadItem.status != DownItem.STATUS_DOWNLOAD_FINISH) {
				lstNotDownloadedTask.add(downLoadItem);
				downloadingdId.add(downLoadItem.chapter_id);
			} else {
				lstDownloadedTask.add(downLoadItem);
				downloadedId.add(downLoadItem.chapter_id);
			}
		}
	}

	public void createTask(DownItem item) {
		if (downHelper == null) {
			downHelper = new DownloadDBHelper();
		}
		// A chapter already pending is not created twice.
		if (item != null && getNotDownItem(item.chapter_id) == null) {
			// The item and its id are cached, then persisted, then queued.
			if (!downloadingdId.contains(item.chapter_id)) {
				downloadingdId.add(item.chapter_id);
			}
			lstNotDownloadedTask.add(item);
			downHelper.addInfo(item);
			downloadTask(item);
		}
	}

	public void downloadTask(DownItem item) {
		ConnectionTask downloadTask = new ConnectionTask(item, item.url);

		downloadTask.setTimer(LogicFace.timer);
		// resume from the partially downloaded file if the task was paused
		long breakpoint = FileHelper.getLocalFileSize(FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH
				+ item.chapter_id);
		// Resumes only a paused task whose partial file is non-empty and smaller than the full
		// size. For example, 4096 bytes on disk out of 10000 resumes at 4096. A size of 0 or of
		// 10000 or more restarts from the beginning.
		if (item.isPaused() && breakpoint != 0L && breakpoint < item.fileSize) {
			downloadTask.setBreakPoint(breakpoint);
			downloadTask.setBreakPointHeader();
		}
		// The waiting status is stored and the UI is told to refresh before the task enters the
		// queue.
		item.setStatus(DownItem.STATUS_DOWNLOAD_WAITING);
		DownloadManager.getInstance().updateToDB(item);
		item.sendMsgToUI(FusionCode.MSG_DOWNLOAD_REFRESH);
		// Keeps the task reachable from its item.
		item.connectionTask = downloadTask;
		downloadQueue.addTask(downloadTask);
	}

	public int getStatus(String c_id) {
		// Pending items are searched first, then finished ones. Returns -1 when the id is in
		// neither list.
		for (DownItem item : lstNotDownloadedTask) {
			if (item.chapter_id.equals(c_id)) {
				return item.status;
			}
		}
		for (DownItem item : lstDownloadedTask) {
			if (item.chapter_id.equals(c_id)) {
				return item.status;
			}
		}
		return -1;
	}

	/**
	 * Groups finished chapters by book. For example, chapters A1, A2 and B1 give two entries, with
	 * counts 2 and 1. It also refills LogicFace's data with every finished chapter in list order.
	 */
	public List<DownloadedBookItem> initMyDownloadData() {
		LogicFace.getInstance().data.clear();
		List<DownloadedBookItem> data = new ArrayList<DownloadedBookItem>();
		Vector<String> ids = new Vector<String>();

		for (DownItem item : lstDownloadedTask) {
			if (!ids.contains(item.bookId)) {
				ids.add(item.bookId);
				DownloadedBookItem dbi = new DownloadedBookItem();
				dbi.id = item.bookId;
				dbi.name = item.bookName;
				dbi.number = 1;
				LogicFace.getInstance().data.add(item);
				data.add(dbi);
			} else {
				// The book is already in ids, so its entry is found and its count raised.
				Iterator<DownloadedBookItem> temp = data.iterator();
				while (temp.hasNext()) {
					DownloadedBookItem item1 = temp.next();
					if (item1.id.equals(item.bookId)) {
						item1.number++;
						LogicFace.getInstance().data.add(item);
						break;
					}
				}
			}
		}
		return data;
	}

	public void onContinueTask(DownItem item) {
		// Only paused items are put back in the queue.
		if (item != null && item.isPaused()) {
			item.setTag();
			downloadTask(item);
		}
	}

	public void removeTask(DownItem downLoadItem) {
		if (downLoadItem != null) {
			downLoadItem.cancelTask();
		}
	}
}
