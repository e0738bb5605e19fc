/*
 * Sends an account and password as a login GET request and checks the status in the reply. On
 * success it stores the returned uid on the shared LogicFace instance, where BuyManager and
 * GetBuyManager read it. The call order is registerHandler, then login, which opens a dialog; the
 * Handler then passes the reply to parseInfo and closes the dialog.
 */
package com.milelio.fenghuangting.logic.more;

import android.net.Uri;
import android.os.Handler;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.util.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：登录管理
 */
public class LoginManager {
	private static LoginManager instance;
	private ProgressDialogUtil pd;
	private Handler handler=null;
	
	private LoginManager(){
		initProgressDialogNoCancel();
	}
	
	public static LoginManager getInstance(){
		if(instance ==null){
			instance=new LoginManager();
		}
		return instance;
	}
	
	//注册句柄
	public void registerHandler(Handler hl){
		handler=hl;
	}

	/**
	 * 发送登录请求
	 */
	public void login(String account,String pass){
		initProgressDialogNoCancel();
		pd.showProgress();
		// Uri.encode percent-encodes both values, so characters such as & or spaces in them can't
		// split the query string.
		Request req=new Request("http://api.audiobook.example:8080/ptbServer/LandReq"+"?name="+Uri.encode(account)+"&&pwd="+Uri.encode(pass));
		req.setHandler(handler);
		req.sendGetRequest();
	}
	
	/**
	 * 解析用户信息
	 */
	public boolean parseInfo(Object postResult){
		JSONObject jsonObject = (JSONObject)postResult;
		boolean hasStatus=jsonObject.has("status");
		if(hasStatus){
			try {
				String status=jsonObject.getString("status");
				if(status!=null&&status.equals("1")){
					// getJSONObject throws when data is absent; the catch then makes the method
					// return false, even though status is "1".
					JSONObject info=jsonObject.getJSONObject("data");
					if(info!=null){
						// Every later buy or is-bought request sends this uid as u_id.
						LogicFace.getInstance().uid=info.getString("uid");
					}
					return true;
				}else{
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void initProgressDialogNoCancel() {
		pd=null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), false, false);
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
