/*
 * Performs one HTTP exchange on a TaskQueue worker; runTask takes the download path when a
 * DownItem was given, otherwise a plain request. Three paths can try to report a result: the
 * worker's normal end, its exceptions, and the queue's timeout callback on a timer thread. Each
 * report goes through responded.compareAndSet, so only the first caller gets through and the
 * others stay silent. pausedConnect and cancelConnect only set volatile flags that the download
 * loop checks before each read. setTimer must be called before the queue calls startTimeoutTimer.
 */
package com.milelio.fenghuangting.service.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.threadpool.TaskObject;
import com.milelio.fenghuangting.ui.bean.DownItem;
import com.milelio.fenghuangting.util.FileHelper;
import com.milelio.fenghuangting.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One HTTP connection, run by a TaskQueue. A request (type 0: JSON reply, type 2: picture) answers
 * its handler or IStatusListener; a download writes SD_PATH + DOWNLOAD_PATH + chapter id and
 * answers its DownItem. Only the first outcome (reply, error or timeout) is reported.
 */
public class ConnectionTask implements TaskObject {
	private IStatusListener listener;
	private Handler handler;
	private int type;
	private boolean isGet;
	private DownItem downItem;
	private int timeout;
	private String httpUrl;
	private Timer timer;
	private TimerTask timeoutTask;
	/**
	 * Bytes already saved in the target file; it is sent in the Range header and counted as
	 * progress only when the server answers 206.
	 */
	private long breakPoint = 0L;
	private boolean breakPointHeader = false;
	/**
	 * Volatile because the UI or TaskHandleImpl.cancel sets these flags while the worker thread
	 * reads them.
	 */
	private volatile boolean paused = false;
	private volatile boolean canceled = false;
	/**
	 * Shared by the worker thread and the timer thread that runs onTaskResponse.
	 */
	private AtomicBoolean responded = new AtomicBoolean(false);

	public ConnectionTask(IStatusListener listener, int timeout,
			Handler handler, int type, boolean isGet) {
		this.listener = listener;
		this.timeout = timeout;
		this.handler = handler;
		this.type = type;
		this.isGet = isGet;
	}

	/**
	 * This constructor leaves listener and handler null, so runTask takes the download path and
	 * timeouts are reported to the DownItem.
	 */
	public ConnectionTask(DownItem downItem, String url) {
		this.downItem = downItem;
		this.httpUrl = url;
		this.timeout = FusionCode.DOWNLOAD_CONNECTION_TIMEOUT;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public void setHttpUrl(String url) {
		this.httpUrl = url;
	}

	public void setBreakPoint(long breakPoint) {
		this.breakPoint = breakPoint;
	}

	/**
	 * The download then asks for the bytes from the break point on.
	 */
	public void setBreakPointHeader() {
		this.breakPointHeader = true;
	}

	public void pausedConnect() {
		paused = true;
	}

	/**
	 * The caller (DownItem.cancelTask) reports the cancel itself.
	 */
	public void cancelConnect() {
		canceled = true;
	}

	public void runTask() throws InterruptedException {
		if (downItem != null) {
			download();
		} else {
			request();
		}
	}

	/**
	 * The same timeout, in milliseconds, bounds both the connect and each read, so a stalled
	 * stream throws SocketTimeoutException.
	 */
	private HttpURLConnection open() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(httpUrl)
				.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		return conn;
	}

	private void request() {
		HttpURLConnection conn = null;
		try {
			conn = open();
			// With isGet false the request is a POST sent without a body.
			conn.setRequestMethod(isGet ? "GET" : "POST");
			int code = conn.getResponseCode();
			// Any status other than 200, even another 2xx, is reported as an error with that
			// status code.
			if (code != HttpURLConnection.HTTP_OK) {
				if (responded.compareAndSet(false, true)) {
					listener.onConnError(code, conn.getResponseMessage());
				}
				return;
			}
			byte[] data = readAll(conn.getInputStream());
			Object obj;
			int what;
			if (type == 2) {
				// Stores the raw bytes in a private app file named by Util.getImgFileName before
				// decoding. BitmapFactory returns null for bytes it cannot decode, so the handler
				// may then receive a null object.
				FileOutputStream fos = LogicFace.currentActivity.openFileOutput(
						Util.getImgFileName(httpUrl), Context.MODE_PRIVATE);
				fos.write(data);
				fos.close();
				obj = BitmapFactory.decodeByteArray(data, 0, data.length);
				what = FusionCode.RETURN_BITMAP;
			} else {
				// A body that is not a JSON object throws JSONException, which is reported as
				// onConnError with code -1.
				obj = new JSONObject(new String(data, "UTF-8"));
				what = FusionCode.RETURN_JSONOBJECT;
			}
			if (responded.compareAndSet(false, true)) {
				// The Message is delivered on the handler's thread; what tells a bitmap reply from
				// a JSON reply.
				handler.sendMessage(handler.obtainMessage(what, obj));
			}
		} catch (SocketTimeoutException e) {
			if (responded.compareAndSet(false, true)) {
				listener.onTimeOut(-1, e.toString());
			}
		} catch (IOException e) {
			if (responded.compareAndSet(false, true)) {
				listener.onConnError(-1, e.toString());
			}
		} catch (JSONException e) {
			if (responded.compareAndSet(false, true)) {
				listener.onConnError(-1, e.toString());
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void download() {
		String path = FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH
				+ downItem.chapter_id;
		// The flags are checked before any callback, so a task cancelled or paused while queued
		// never reports a start.
		if (canceled) {
			return;
		}
		if (paused) {
			if (responded.compareAndSet(false, true)) {
				downItem.pausedCallback();
			}
			return;
		}
		downItem.startDownloadCallback();
		HttpURLConnection conn = null;
		try {
			conn = open();
			if (breakPointHeader) {
				// For example, a breakPoint of 1000 sends "bytes=1000-", which asks the server for
				// byte 1000 through the end.
				conn.setRequestProperty("Range", "bytes=" + breakPoint + "-");
			}
			int code = conn.getResponseCode();
			// 200 means the full file follows and 206 means the requested range follows; any other
			// status is an error.
			if (code != HttpURLConnection.HTTP_OK
					&& code != HttpURLConnection.HTTP_PARTIAL) {
				if (responded.compareAndSet(false, true)) {
					downItem.onError(code, conn.getResponseMessage());
				}
				return;
			}
			// only a partial reply continues the saved part
			boolean append = code == HttpURLConnection.HTTP_PARTIAL;
			// For example, with breakPoint 1000 and a 206 reply of length 4000, done starts at
			// 1000 and total is 5000. A 200 reply restarts at 0 and overwrites the file.
			long done = append ? breakPoint : 0L;
			long total = done + conn.getContentLengthLong();
			int len = 0;
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(path, append);
			try {
				byte[] buf = new byte[8192];
				// The flags are checked before each read, so a pause, cancel or earlier timeout
				// stops the loop after the current chunk of up to 8192 bytes.
				while (!paused && !canceled && !responded.get()
						&& (len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
					done += len;
					downItem.onProgressChanged(done, total);
				}
			} finally {
				fos.close();
			}
			// len is -1 only when the stream has ended; otherwise one of the flags stopped the
			// loop.
			if (len == -1) {
				if (responded.compareAndSet(false, true)) {
					downItem.successDownloadCallback();
				}
			} else if (canceled) {
				// A cancelled download deletes its partial file and reports nothing from here.
				FileHelper.deleteDownloadFile(path);
			} else if (paused && responded.compareAndSet(false, true)) {
				downItem.pausedCallback();
			}
		} catch (SocketTimeoutException e) {
			if (responded.compareAndSet(false, true)) {
				downItem.onTimeOut();
			}
		} catch (IOException e) {
			// An I/O failure after a cancel is handled as the cancel: the file is deleted and no
			// error is reported.
			if (canceled) {
				FileHelper.deleteDownloadFile(path);
			} else if (responded.compareAndSet(false, true)) {
				downItem.onError(-1, e.toString());
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the whole body into memory, then closes the stream.
	 */
	private byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		is.close();
		return out.toByteArray();
	}

	/**
	 * RESPONSE_SUCCESS: the task has ended, the timer is stopped. The two timeout events report a
	 * timeout unless the task has already answered.
	 */
	public void onTaskResponse(int event) {
		// RESPONSE_SUCCESS comes from TaskQueue after runTask returns; any other event value is
		// passed on as nRespondCode.
		if (event == RESPONSE_SUCCESS) {
			stopTimeoutTimer();
		} else if (responded.compareAndSet(false, true)) {
			if (downItem != null) {
				downItem.onTimeOut();
			} else {
				listener.onTimeOut(event, "timeout");
			}
		}
	}

	public void onCancelTask() {
		canceled = true;
	}

	public void startTimeoutTimer() {
		// Needs setTimer and setTimeoutTask to have been called; the delay is the same timeout as
		// the connection, counted from when the task was queued.
		timer.schedule(timeoutTask, timeout);
	}

	public void stopTimeoutTimer() {
		// The null check lets this be called before a timeout task was ever set.
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
	}

	public void setTimeoutTask(TimerTask timeoutTask) {
		this.timeoutTask = timeoutTask;
	}
}
