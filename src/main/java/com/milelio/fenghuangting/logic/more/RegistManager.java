/*
 * Sends an account and password as a registration GET request and reports whether the reply's
 * status is "1". The call order is registerHandler, then regist, which opens a dialog; the Handler
 * then passes the reply to parseInfo and closes the dialog. Nothing from the reply is stored.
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
 * 功能：注册管理
 */
public class RegistManager {
	private static RegistManager instance;
	private ProgressDialogUtil pd;
	private Handler handler=null;
	
	private RegistManager(){
		initProgressDialogNoCancel();
	}
	
	public static RegistManager getInstance(){
		if(instance ==null){
			instance=new RegistManager();
		}
		return instance;
	}
	
	//注册句柄
	public void registerHandler(Handler hl){
		handler=hl;
	}

	/**
	 * 发送注册请求
	 */
	public void regist(String account,String pass){
		initProgressDialogNoCancel();
		pd.showProgress();
		// Uri.encode percent-encodes both values, so characters such as & or spaces can't split
		// the query string.
		Request req=new Request("http://api.audiobook.example:8080/ptbServer/RegisterReq"+"?name="+Uri.encode(account)+"&&pwd="+Uri.encode(pass));
		req.setHandler(handler);
		req.sendGetRequest();
	}
	
	/**
	 * Returns false when status is missing, when it is any other value, or when reading it throws;
	 * postResult must be a JSONObject or the cast throws.
	 */
	public boolean parseInfo(Object postResult){
		JSONObject jsonObject = (JSONObject)postResult;
		boolean hasStatus=jsonObject.has("status");
		if(hasStatus){
			try {
				String status=jsonObject.getString("status");
				if(status!=null&&status.equals("1")){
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
