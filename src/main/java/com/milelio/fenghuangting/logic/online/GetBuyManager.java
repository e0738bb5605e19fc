/*
 * Asks the server whether the logged-in user has already bought a given tool id. Unlike the other
 * managers it isn't a singleton and shows no dialog, so each caller makes its own instance and
 * registers a Handler before calling getStatus. The Handler passes the reply to parseStatus.
 */
package com.milelio.fenghuangting.logic.online;

import android.os.Handler;

import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：获取购买状态
 */
public class GetBuyManager{
	private Handler handler=null;
	
	//注册句柄
	public void registerHandler(Handler hl){
		handler=hl;
	}

	/**
	 * 发送请求
	 */
	public void getStatus(String tid){
		// The request sends LogicFace's uid, so LoginManager.parseInfo must have stored it first;
		// tid and uid are not encoded.
		Request req=new Request("http://api.audiobook.example:8080/ptbServer/IsBuyReq"+"?t_id="+tid+"&&u_id="+LogicFace.getInstance().uid);
		req.setHandler(handler);
		req.sendGetRequest();
	}
	
	/**
	 * 解析状态
	 */
	public boolean parseStatus(Object postResult){
		JSONObject jsonObject = (JSONObject)postResult;
		// The result is read from the "bool" key; a missing key or a parse error both give false,
		// which means the same as not bought.
		boolean hasStatus=jsonObject.has("bool");
		if(hasStatus){
			try {
				String status=jsonObject.getString("bool");
				if(status!=null&&status.equals("1")){//购买过了
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
