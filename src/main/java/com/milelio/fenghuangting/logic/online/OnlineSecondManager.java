/*
 * Fetches the entries under one category from the server and turns the JSON reply into
 * FirstListBean objects. A caller registers a Handler, then calls getList with a category value,
 * which shows a non-cancelable progress dialog and sends a GET request carrying that handler. The
 * reply object is then given to parseList, and closeProgressDialog hides the dialog. The single
 * shared instance holds the handler and the current dialog between these calls.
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
public class OnlineSecondManager {

	private ProgressDialogUtil pd;
	private static OnlineSecondManager instance;

	private Handler handler = null;

	/**
	 * Builds a dialog at construction so pd is set before any show or close call.
	 */
	private OnlineSecondManager() {
		initProgressDialogNoCancel();
	}

	public static OnlineSecondManager getInstance() {
		if (instance == null) {
			instance = new OnlineSecondManager();
		}
		return instance;
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	public void getList (String category_id) {
		// A new dialog is built per request, tied to the activity LogicFace reports as current at
		// that moment.
		initProgressDialogNoCancel();
		pd.showProgress();
		// category_id is appended exactly as passed in, as the value of the category query
		// parameter.
		Request req = new Request("http://www.server.example:8080/ptbServer/CategoryReq?category=" + category_id);
		req.setHandler(handler);
		req.sendGetRequest();
	}
	
	//------------------------------------------------------
	// 解析返回值
	//------------------------------------------------------
	public List<FirstListBean> parseList (Object object) {
		// A non-JSONObject argument throws ClassCastException. Missing status, a status other than
		// "1", or no data array all yield an empty list; a JSONException midway keeps the beans
		// parsed before it, so a bad second element returns only the first.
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
							// Each missing key leaves the matching bean field at its default.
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
