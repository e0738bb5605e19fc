/*
 * Tracks one chapter download and acts as the IHttpListener for its ConnectionTask: each callback
 * moves status through the STATUS_ constants, saves changes through DownloadManager and posts a
 * message carrying this item to msgHandler. status is read and written under syncStateCtrl so the
 * is* checks see one value across threads. After a timeout or error, isTimeoutMsgSend blocks later
 * start, progress and failure reports until setTag clears it, so setTag must run before a retry.
 */
package com.milelio.fenghuangting.ui.bean;

import android.os.Handler;

import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.http.ConnectionTask;
import com.milelio.fenghuangting.service.http.IHttpListener;
import com.milelio.fenghuangting.util.FileHelper;

import java.net.HttpURLConnection;

public class DownItem implements IHttpListener {

	public static final int FULL_PERCENT_VALUE = 100;
	public static final int ZERO_PERCENT_VALUE = 0;
	public static final int STATUS_DOWNLOADING = 0;
	public static final int STATUS_DOWNLOAD_FINISH = 1;
	public static final int STATUS_DOWNLOAD_FAILED = 2;
	public static final int STATUS_UNKNOWN = 3;
	public static final int STATUS_DOWNLOAD_WAITING = 4;
	public static final int STATUS_PAUSEING = 8;
	public static final int STATUS_PAUSE = 9;

	public String url;
	public String bookId = "";
	public String chapter_id = "", bookName = "",
			chapter_Name = "";

	public String downPath;
	public int status, fileSize;
	
	public int getfileSize;
	public int downloadPercent;
	public int chapter_number;
	public ConnectionTask connectionTask;
	public Handler msgHandler;
	public Object syncStateCtrl = new Object();
	/**请求失败信息*/
	public String errMsg; 
	private boolean isTimeoutMsgSend = false;//是否在请求超时已发送了请求失败的消息
 	
	/**
	 * Removes the partial file and resets progress to zero so a retry starts from nothing; the
	 * failure goes out as NETWORK_TIMEOUT_ERROR, not MSG_DOWNLOAD_FAILED.
	 */
	public void onTimeOut(){
		if(!isTimeoutMsgSend){
			isTimeoutMsgSend = true;
			FileHelper.deleteDownloadFile(this.downPath);
			this.downloadPercent = ZERO_PERCENT_VALUE;
			this.getfileSize = ZERO_PERCENT_VALUE;
			setStatus(STATUS_DOWNLOAD_FAILED);
			sendMsgToUI(FusionCode.NETWORK_TIMEOUT_ERROR);
		}
	}

	@Override
	public void onError(int errId, String errMsg) {

		// A 404 is stored as the fixed text SC_NOT_FOUND instead of the given message; other
		// errors keep the text passed in.
		if(errId == HttpURLConnection.HTTP_NOT_FOUND){
			this.errMsg = "SC_NOT_FOUND";
		}else{
			this.errMsg = errMsg;			
		}	
		
		// Shares the flag with onTimeOut, so only the first of the two reports the failure; an
		// onError after a timeout just records errMsg.
		if(!isTimeoutMsgSend){
			isTimeoutMsgSend = true;
			FileHelper.deleteDownloadFile(this.downPath);
			this.downloadPercent = ZERO_PERCENT_VALUE;
			this.getfileSize = ZERO_PERCENT_VALUE;
			setStatus(STATUS_DOWNLOAD_FAILED);
			sendMsgToUI(FusionCode.MSG_DOWNLOAD_FAILED);
		}
	}

	@Override
	public void startDownloadCallback() {
		if(!isTimeoutMsgSend){
			setStatus(DownItem.STATUS_DOWNLOADING);
			sendMsgToUI(FusionCode.MSG_DOWNLOAD_REFRESH);
		}
	}
	
	public void setTag(){
		this.isTimeoutMsgSend = false;
	}

	/**
	 * 更新下载进度
	 * 
	 * @param total
	 *            下载数据总大小
	 * @param doneTotal
	 *            已下载总大小
	 */
	@Override
	public void onProgressChanged(long doneTotal, long total) {

		if(!isTimeoutMsgSend){
			// Percent is truncated to a whole number: 512 done of 2048 total gives 51200 / 2048 =
			// 25.
			int precent = (int) (doneTotal * 100 / total);
			

			this.getfileSize = (int) doneTotal;
			if(this.getfileSize == total)this.getfileSize = this.fileSize;
			else this.getfileSize = (int) doneTotal;
		
			if(this.fileSize != total){
				this.fileSize = (int) total;
			}
			// Only a rise in whole percent posts MSG_DOWNLOAD_PROCESS, so many small chunks within
			// one percent cause a single UI message, and downloadPercent never drops here.
			if (downloadPercent < precent) {
				downloadPercent = precent;
				setStatus(DownItem.STATUS_DOWNLOADING);
				sendMsgToUI(FusionCode.MSG_DOWNLOAD_PROCESS);
			}
		}

	}

	/**
	 * Marks STATUS_PAUSEING as a pause in progress and saves it; pausedCallback, the listener
	 * callback, is what sets STATUS_PAUSE.
	 */
	public void pausedTask() {
		if (connectionTask != null)
			connectionTask.pausedConnect();
		setStatus(STATUS_PAUSEING);
		DownloadManager.getInstance().updateToDB(this);

		sendMsgToUI(FusionCode.MSG_DOWNLOAD_REFRESH);
	}
	
	/**
	 * Stores the task as STATUS_PAUSE so isPaused treats it like a user pause; no UI message is
	 * sent.
	 */
	public void failedTask(){
		setStatus(STATUS_PAUSE);
		DownloadManager.getInstance().updateToDB(this);
	}
	
	public boolean isPaused(){
		boolean isPauseflag = false;
		
		synchronized (syncStateCtrl) {
			if(status == STATUS_PAUSE || status == STATUS_PAUSEING){
				isPauseflag = true;
			}
		}
		return isPauseflag;
	}
	
	public void cancelTask() {

		// isDownloading is true for every status except STATUS_DOWNLOAD_FINISH, so a finished item
		// is left alone; without a connection only the record and file are removed.
		boolean isDownloading = this.isDownloading();
		if (connectionTask != null && isDownloading) {
			connectionTask.cancelConnect();
			canceledCallback();
		} else if (isDownloading && connectionTask == null) {
			canceledCallback();
		}
	}

	/**
	 * 下载任务暂停回调方法
	 */
	@Override
	public void pausedCallback() {
		setStatus(STATUS_PAUSE);
		DownloadManager.getInstance().updateToDB(this);
		sendMsgToUI(FusionCode.MSG_DOWNLOAD_REFRESH);
	}

	/**
	 * 下载任务取消回调方法
	 */
	@Override
	public void canceledCallback() {
		// Deletes the DB row and, when the SD card is present, the file at SD_PATH + DOWNLOAD_PATH
		// + chapter_id; status is left as it was and no UI message is sent.
		DownloadManager.getInstance().delDownloadingFromDb(this.chapter_id);
		if (LogicFace.sdCardIsExist) {
			FileHelper.deleteDownloadFile(FusionCode.SD_PATH
					+ FusionCode.DOWNLOAD_PATH + this.chapter_id);
		}
	}

	public void setStatus(int value) {
		synchronized (syncStateCtrl) {
			this.status = value;
		}
	}

	/**
	 * 下载完成报文
	 * 
	 */
	@Override
	public void successDownloadCallback() {
		setStatus(STATUS_DOWNLOAD_FINISH);
		DownloadManager.getInstance().Update(this);
		sendMsgToUI(FusionCode.MSG_DOWNLOAD_SUCCESS);

	}

	public void sendMsgToUI(int state) {
		// With no screen bound (msgHandler null) there is no one to tell. The message carries this
		// item as obj.
		Handler handler = msgHandler;
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(state, this));
		}
	}

	public boolean isWaiting() {
		boolean isWaitingflag = false;
		synchronized (syncStateCtrl) {
			if (this.status == DownItem.STATUS_DOWNLOAD_WAITING) {
				isWaitingflag = true;
			}
		}

		return isWaitingflag;
	}

	public boolean isDownloading() {
		boolean isDownloadflag = false;
		synchronized (syncStateCtrl) {
			if (this.status != DownItem.STATUS_DOWNLOAD_FINISH) {
				isDownloadflag = true;
			}
		}

		return isDownloadflag;
	}

	/**
	 * Narrower than isDownloading: true only while actively downloading or queued as waiting.
	 */
	public boolean isDownloading2() {
		boolean isDownloadflag = false;
		synchronized (syncStateCtrl) {
			if (this.status == DownItem.STATUS_DOWNLOADING || this.status == DownItem.STATUS_DOWNLOAD_WAITING) {
				isDownloadflag = true;
			}
		}

		return isDownloadflag;
	}

	public String toString() {
		return "bookId:" + this.bookId + " bookname:" + this.bookName
				+ " status:" + this.status + "downPath :" + downPath;
	}
}
