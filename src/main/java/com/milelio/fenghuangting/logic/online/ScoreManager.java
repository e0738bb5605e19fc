/*
 * Sends the current user's score for one book to the server and reports whether the server
 * accepted it. A caller registers a Handler, calls sendScore, which shows a non-cancelable
 * progress dialog and sends a GET request carrying that handler. The reply object handed to
 * getStatus yields true only when its status is the string "1".
 */
package com.milelio.fenghuangting.logic.online;

import android.os.Handler;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.util.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

//======================================================
// 在线管理
//======================================================
public class ScoreManager {

	private ProgressDialogUtil pd;
	private static ScoreManager instance;

	private Handler handler = null;

	private ScoreManager() {
		initProgressDialogNoCancel();
	}

	public static ScoreManager getInstance() {
		if (instance == null) {
			instance = new ScoreManager();
		}
		return instance;
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	public void sendScore (String book_id, float score) {
		// A fresh dialog is built per call, bound to the activity LogicFace holds as current.
		initProgressDialogNoCancel();
		pd.showProgress();
		// The user id is read from LogicFace at send time, and the float uses Java's default
		// formatting: 4.5f is sent as "4.5", 4f as "4.0".
		Request req = new Request("http://www.server.example:8080/ptbServer/ScoreReq?id=" + book_id + "&&u_id=" + LogicFace.getInstance().uid + "&&score=" + score);
		req.setHandler(handler);
		req.sendGetRequest();
	}
	
	//------------------------------------------------------
	// 解析返回值
	//------------------------------------------------------
	public boolean getStatus (Object object) {
		// A non-JSONObject argument throws ClassCastException here.
		JSONObject json = (JSONObject) object;
		boolean has = json.has("status");
		if (has) {
			try {
				String status = json.getString("status");
				// Any other status, such as "0", or a missing status key falls through to false.
				if (status!=null && status.equals("1")) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		return false;
	}
	
	//------------------------------------------------------
	// 进度条
	//------------------------------------------------------
	public void initProgressDialogNoCancel () {
		pd = null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "", 
				LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), false, false);
	}

	public void closeProgressDialog () {
		if (pd != null) {
			pd.closeProgress();
		}
	}

	public void showProgress () {
		if (pd != null) {
			pd.showProgress();
		}
	}
	
}
