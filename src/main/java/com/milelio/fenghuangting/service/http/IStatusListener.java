/*
 * The failures of a plain request; successful data goes to the request's Handler instead.
 */
package com.milelio.fenghuangting.service.http;

/**
 * Result of a request that did not come back with data.
 */
public interface IStatusListener {

	/**
	 * HTTP error (nRespondCode is the status code) or I/O error (nRespondCode is -1).
	 */
	void onConnError(int nRespondCode, String message);

	/**
	 * nRespondCode is -1 for a socket timeout, or the queue's timeout event value.
	 */
	void onTimeOut(int nRespondCode, String message);
}
