/*
 * Sends a purchase request for a tool id on behalf of the logged-in user and reads whether it
 * succeeded. It depends on LogicFace's uid, which LoginManager.parseInfo sets, so a login should
 * come first. The call order is registerHandler, then buy, which opens a dialog; the Handler then
 * passes the reply to parseStatus.
 */
package com.milelio.fenghuangting.logic.online;

import android.os.Handler;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.util.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：购买管理（根据toolid）
 */
public class BuyManager {
	private static BuyManager instance;
	private ProgressDialogUtil pd;
	private Handler handler=null;
	
	private BuyManager(){
		initProgressDialogNoCancel();
	}
	
	public static BuyManager getInstance(){
		if(instance ==null){
			instance=new BuyManager();
		}
		return instance;
	}
	
	//注册句柄
	public void registerHandler(Handler hl){
		handler=hl;
	}

	/**
	 * 发送购买请求
	 */
	public void buy(String toolId){
		initProgressDialogNoCancel();
		pd.showProgress();
		// toolId and uid are appended without encoding, so both must already be URL-safe.
		Request req=new Request("http://api.audiobook.example:8080/ptbServer/BuyReq"+"?t_id="+toolId+"&&u_id="+LogicFace.getInstance().uid);
		req.setHandler(handler);
		req.sendGetRequest();
	}

	/**
	 * 解析状态
	 */
	public boolean parseStatus(Object postResult){
		JSONObject jsonObject = (JSONObject)postResult;
		// This reply signals its result under "bool", not under the "status" key the list replies
		// use.
		boolean hasStatus=jsonObject.has("bool");
		if(hasStatus){
			try {
				String status=jsonObject.getString("bool");
				if(status!=null&&status.equals("1")){//购买成功
					return true;
				}
			} catch (JSONException e) {
				// A parse failure falls through and returns false, so it reads the same as a
				// failed purchase.
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public void initProgressDialogNoCancel() {
		pd=null;
		// The dialog shows the buy_tip text instead of the processing text the other managers use.
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",LogicFace.currentActivity.getResources().getText(R.string.buy_tip).toString(), false, false);
	}

	public void closeProgressDialog() {
		if(pd != null) {
			pd.closeProgress();
		}
	}

	public void showProgress() {
		if(pd != null) {
			pd.showProgress();
		}
	}
}
