/*
 * Wraps one interface URL and queues it on the shared ConnectionLogic singleton as a GET or
 * picture request, with itself as the status listener. Connection errors and timeouts are sent
 * back to a caller-supplied Android Handler. A handler must be set through setHandler before
 * either send method, because with a null handler the send methods queue nothing and the callbacks
 * post nothing.
 */
package com.milelio.fenghuangting.service.request;

import android.os.Handler;

import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.http.ConnectionLogic;
import com.milelio.fenghuangting.service.http.ConnectionTask;
import com.milelio.fenghuangting.service.http.IStatusListener;

public class Request implements IStatusListener {

	private Handler handler;
	public String interfaceUrl;

	public Request(String interfaceUrl) {
		this.interfaceUrl = interfaceUrl;
	}

	public void sendGetRequest() {
		if (handler != null) {
			// request type 0: plain GET
			ConnectionTask connectionTask = new ConnectionTask(this, FusionCode.MAX_CONNECTION_TIMEOUT,
					handler, 0, true);
			// Every task built here gets the same static LogicFace.timer.
			connectionTask.setTimer(LogicFace.timer);
			connectionTask.setHttpUrl(interfaceUrl);
			ConnectionLogic.getInstance().addRequest(connectionTask);
		}
	}

	public void sendPicRequest() {
		if (handler != null) {
			// request type 2: picture download
			ConnectionTask connectionTask = new ConnectionTask(this, FusionCode.MAX_CONNECTION_TIMEOUT,
					handler, 2, true);
			connectionTask.setTimer(LogicFace.timer);
			connectionTask.setHttpUrl(interfaceUrl);
			ConnectionLogic.getInstance().addRequest(connectionTask);
		}

	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onConnError(int nRespondCode, String message) {
		if (handler != null) {
			// Connection errors arrive as what=500 with the message as obj; nRespondCode is
			// not passed on.
			handler.sendMessage(handler.obtainMessage(FusionCode.NETWORK_ERROR, message));
		}

	}

	@Override
	public void onTimeOut(int nRespondCode, String message) {
		if (handler != null) {
			// As with connection errors, only the message is forwarded, as obj of a
			// NETWORK_TIMEOUT_ERROR message, and the response code is dropped.
			handler.sendMessage(handler.obtainMessage(FusionCode.NETWORK_TIMEOUT_ERROR, message));
		}

	}

}
