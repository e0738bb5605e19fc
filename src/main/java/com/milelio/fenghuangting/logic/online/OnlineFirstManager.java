/*
 * Fetches the top-level category list from the server and turns its JSON reply into FirstListBean
 * objects. A caller registers a Handler, then calls getList, which shows a non-cancelable progress
 * dialog and sends a GET request carrying that handler. The reply object is later passed to
 * parseList, and closeProgressDialog hides the dialog. The single shared instance keeps the
 * handler and the current dialog between these calls.
 */
package com.milelio.fenghuangting.logic.online;

import android.os.Handler;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.ui.bean.FirstListBean;
import com.milelio.fenghuangting.util.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

//======================================================
// 在线管理
//======================================================
public class OnlineFirstManager {

	private ProgressDialogUtil pd;
	private static OnlineFirstManager instance;

	private Handler handler = null;

	/**
	 * Builds a dialog at construction so pd is already set before any show or close call.
	 */
	private OnlineFirstManager() {
		initProgressDialogNoCancel();
	}

	public static OnlineFirstManager getInstance() {
		if (instance == null) {
			instance = new OnlineFirstManager();
		}
		return instance;
	}

	/**
	 * Replaces any earlier handler; only requests sent after this call carry the new one.
	 */
	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	public void getList () {
		// A fresh dialog is built on each request, so it belongs to whatever
		// LogicFace.currentActivity is at call time rather than the activity current when the
		// singleton was created.
		initProgressDialogNoCancel();
		pd.showProgress();
		Request req = new Request("http://www.server.example:8080/ptbServer/CategoryReq");
		req.setHandler(handler);
		req.sendGetRequest();
	}
	
	//------------------------------------------------------
	// 解析返回值
	//------------------------------------------------------
	public List<FirstListBean> parseList (Object object) {
		// A non-JSONObject argument throws ClassCastException here. An empty list comes back when
		// status is missing or not "1", or when data is absent. A JSONException partway through
		// the loop keeps the beans already added: a bad third element returns the first two.
		JSONObject json = (JSONObject) object;
		List<FirstListBean> temp = new ArrayList<FirstListBean>();
		boolean has = json.has("status");
		try {
			if (has) {
				String status = json.getString("status");
				if (status!=null && status.equals("1")) {
					if (json.has("data")) {
						JSONArray array = json.getJSONArray("data");
						int len = array.length();
						for (int i=0; i<len; i++) {
							JSONObject info = array.getJSONObject(i);
							FirstListBean bean = new FirstListBean();
							// Keys absent from an element leave that bean field at its default
							// instead of failing the parse.
							if (info.has("name")) {
								bean.name = info.getString("name");
							}
							if (info.has("type")) {
								bean.type = info.getString("type");
							}
							if (info.has("category")) {
								bean.category = info.getString("category");
							}
							if (info.has("ischild")) {
								bean.ischild = info.getString("ischild");
							}
							temp.add(bean);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return temp;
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
