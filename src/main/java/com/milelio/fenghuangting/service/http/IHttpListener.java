/*
 * The download events ConnectionTask reports to a DownItem, from start through progress to
 * success, pause, cancel or error.
 */
package com.milelio.fenghuangting.service.http;

/**
 * Callbacks of a download task.
 */
public interface IHttpListener {

	void onError(int errId, String errMsg);

	void startDownloadCallback();

	void onProgressChanged(long doneTotal, long total);

	void pausedCallback();

	void canceledCallback();

	void successDownloadCallback();
}
